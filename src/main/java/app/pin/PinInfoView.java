/*
 * Shows one of three explanatory screens about the PIN and biometric sign-in, chosen by InfoMode,
 * each with an image, title, message and two actions. The constructor inflates the layout and
 * wires both actions to the InfoListener. The texts are filled in only when onContentReady runs,
 * using the mode current at that moment, so setMode has to be called before it.
 */
package app.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Представление с информацией о пин-коде и биометрической авторизации
 */

public class PinInfoView extends OverscrollDisabledLayout {

    public enum InfoMode {
        INTRO,
        ENROLL,
        FACE
    }

    private ImageView image;
    private TextView title, message;
    private Button positiveButton;
    private TextView negativeText;
    private InfoListener listener;
    /**
     * Defaults to INTRO, so a view whose mode is never set shows the intro texts.
     */
    private InfoMode mode = InfoMode.INTRO;

    public PinInfoView(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_info, this, true);
        image = findViewById(R.id.pin_info_image);
        title = findViewById(R.id.pin_info_title);
        message = findViewById(R.id.pin_info_msg);
        positiveButton = findViewById(R.id.pin_btn_positive);
        negativeText = findViewById(R.id.pin_btn_negative);
        // Clicks are forwarded only once a listener is set; before that they do nothing.
        positiveButton.setOnClickListener(this::onPositiveClick);
        negativeText.setOnClickListener(this::onNegativeClick);
    }

    private void onPositiveClick(View v){
        if (listener != null) listener.onPositive();
    }

    private void onNegativeClick(View v){
        if (listener != null) listener.onNegative();
    }

    /**
     * True only for ENROLL, the fingerprint screen; FACE is a separate mode and returns false.
     */
    public boolean isEnrollMode(){
        return mode == InfoMode.ENROLL;
    }

    public InfoMode getMode(){
        return mode;
    }

    private void showFingerprintInfo(){
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_finger_icon));
        title.setText(R.string.pin_info_finger_title);
        message.setText(R.string.pin_info_finger_msg);
        // The negative action uses the same string in all three modes; only the image, title,
        // message and positive label differ.
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_finger_positive);
    }

    private void showFaceInfo(){
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_face_icon));
        title.setText(R.string.pin_info_face_title);
        message.setText(R.string.pin_info_face_msg);
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_face_positive);
    }

    private void showIntroInfo(){
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_large_icon));
        title.setText(R.string.pin_info_intro_title);
        message.setText(R.string.pin_info_intro_msg);
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_intro_positive);
    }

    @Override
    public void onContentReady() {
        // Each of the three enum values maps to exactly one fill method.
        switch (mode){
            case INTRO:
                showIntroInfo();
                break;
            case ENROLL:
                showFingerprintInfo();
                break;
            case FACE:
                showFaceInfo();
                break;
        }
    }

    public void setListener(InfoListener l){
        this.listener = l;
    }

    public void setMode(InfoMode mode){
        // Stores the mode without redrawing; the change shows after the next onContentReady.
        this.mode = mode;
    }

    public interface InfoListener{
        void onPositive();
        void onNegative();
    }


}
