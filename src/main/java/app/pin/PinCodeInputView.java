/*
 * Implements a four-digit PIN keypad that either checks a PIN or sets a new one entered twice.
 * Each digit and backspace button funnels into handleKey, which edits the shared PinBuffer
 * according to workMode, redraws the four dots and reports a finished PIN to the PinListener. In
 * CHECK mode the entered PIN goes to onPinEntered once it reaches four digits. In SET mode the
 * first four digits fill entered, later keys fill confirmed, and a matching pair goes to
 * onPinConfirmed. workMode and canUseFingerprint are read at call time by handleKey and
 * onContentReady, so setters only affect later calls.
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
import text.FingerprintUtils;

/**
 * View объект ввода пин-кода
 */

public class PinCodeInputView extends OverscrollDisabledLayout {

    private TextView title;
    private TextView error;
    /**
     * Number of digits in a full PIN; it matches the four dot indicators, and updatePinDots can
     * show at most four.
     */
    private final int maxLength = 4;
    private ImageView dot0, dot1, dot2, dot3;
    private Button key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
    private ImageView fingerButton, backspaceButton;
    private TextView remindText;
    private PinListener listener;
    /**
     * Holds both the first and the repeated PIN across key presses; cleared by resetPin, showError
     * and a failed confirmation.
     */
    private final PinBuffer pin = new PinBuffer();
    /**
     * Consulted only in onContentReady, to decide whether the fingerprint button is shown outside
     * SET mode.
     */
    private boolean canUseFingerprint = true;

    /**
     * Defaults to NONE, in which handleKey ignores every key and showError leaves the error text
     * unchanged.
     */
    private WorkMode workMode = WorkMode.NONE;

    public enum WorkMode {
        NONE,
        SET,
        CHECK
    }

    public PinCodeInputView(Context context){
        super(context);
        // initViews must run first, because bindListeners dereferences the fields it assigns and
        // would throw a NullPointerException on any still-null field.
        initViews();
        bindListeners();
    }

    /**
     * Sets the starting texts and icons and routes each button to its click handler; the error
     * label starts empty and hidden.
     */
    private void bindListeners(){
        title.setText(R.string.pin_enter_header);
        error.setText(null);
        fingerButton.setImageDrawable(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_fingerprint, R.color.accent, R.color.accent_darken));
        backspaceButton.setImageDrawable(BitmapUtils.getTintedSelector(getContext(), R.drawable.ic_pin_delete,  R.color.back_space_color, R.color.attrs_divider_color));
        remindText.setText(R.string.pin_enter_remind);
        error.setVisibility(GONE);
        fingerButton.setOnClickListener(this::onFingerprintClick);
        remindText.setOnClickListener(this::onRemindClick);
        key0.setOnClickListener(this::onKey0Click);
        key1.setOnClickListener(this::onKey1Click);
        key2.setOnClickListener(this::onKey2Click);
        key3.setOnClickListener(this::onKey3Click);
        key4.setOnClickListener(this::onKey4Click);
        key5.setOnClickListener(this::onKey5Click);
        key6.setOnClickListener(this::onKey6Click);
        key7.setOnClickListener(this::onKey7Click);
        key8.setOnClickListener(this::onKey8Click);
        key9.setOnClickListener(this::onKey9Click);
        backspaceButton.setOnClickListener(this::onBackspaceClick);
    }

    /**
     * Обновляет индикатор состояния ввода пин-кода
     * @param isFirst - первый или второй пин (повтор)
     */
    private void updatePinDots(boolean isFirst){
        // Every redraw hides the error label, so a stale error disappears as soon as the user
        // types again.
        error.setVisibility(GONE);
        int len;
        if (isFirst) len = pin.getEntered().length();
        else len = pin.getConfirmed().length();
        // The length selects how many dots from the left are filled, e.g. two digits give dot0 and
        // dot1 active and the rest inactive; a length above four matches no case and leaves the
        // dots as they were.
        switch (len){
            case 0:
                dot0.setImageResource(R.drawable.pin_inactive);
                dot1.setImageResource(R.drawable.pin_inactive);
                dot2.setImageResource(R.drawable.pin_inactive);
                dot3.setImageResource(R.drawable.pin_inactive);
                break;
            case 1:
                dot0.setImageResource(R.drawable.pin_active);
                dot1.setImageResource(R.drawable.pin_inactive);
                dot2.setImageResource(R.drawable.pin_inactive);
                dot3.setImageResource(R.drawable.pin_inactive);
                break;
            case 2:
                dot0.setImageResource(R.drawable.pin_active);
                dot1.setImageResource(R.drawable.pin_active);
                dot2.setImageResource(R.drawable.pin_inactive);
                dot3.setImageResource(R.drawable.pin_inactive);
                break;
            case 3:
                dot0.setImageResource(R.drawable.pin_active);
                dot1.setImageResource(R.drawable.pin_active);
                dot2.setImageResource(R.drawable.pin_active);
                dot3.setImageResource(R.drawable.pin_inactive);
                break;
            case 4:
                dot0.setImageResource(R.drawable.pin_active);
                dot1.setImageResource(R.drawable.pin_active);
                dot2.setImageResource(R.drawable.pin_active);
                dot3.setImageResource(R.drawable.pin_active);
        }
    }

    /**
     * Processes one key, where k is a digit string or the "-1" backspace marker; in NONE mode
     * neither branch runs and the key is dropped.
     */
    private void handleKey(String k){
        if (workMode == WorkMode.CHECK){
            title.setText(R.string.pin_enter_header);
            // Backspace on an empty PIN changes nothing because of the length check below.
            if (k.equals("-1")){
                //нажатие backspace
                if (pin.getEntered().length() >= 1) {
                    pin.setEntered(pin.getEntered().substring(0, pin.getEntered().length() - 1));
                }
            } else{
                //обычное нажатие
                pin.setEntered(pin.getEntered() + k);
            }
            updatePinDots(true);
            // The listener fires on the key that makes the length exactly four; this branch does
            // not clear the buffer, showError or resetPin does that.
            if (pin.getEntered().length() == maxLength){
                if (listener != null) listener.onPinEntered(pin.getEntered());
            }
        }else if (workMode == WorkMode.SET){
            error.setVisibility(GONE);
            // While entered is shorter than four, keys edit the first PIN; once it holds four
            // digits every later key, backspace included, edits only confirmed.
            if (pin.getEntered().length() < maxLength){
                //ввод 1го пин-кода
                if (k.equals("-1")){
                    //нажатие backspace
                    if (pin.getEntered().length() >= 1) {
                        pin.setEntered(pin.getEntered().substring(0, pin.getEntered().length() - 1));
                    }
                } else{
                    //обычное нажатие
                    pin.setEntered(pin.getEntered() + k);
                }
                if (pin.getEntered().length() < maxLength){
                    updatePinDots(true);
                    title.setText(R.string.pin_enter_header);
                }else{
                    // For example entered "123" plus "4" reaches four, so the dots are now drawn
                    // from confirmed, which is still empty, showing all four inactive under the
                    // repeat header.
                    updatePinDots(false);
                    title.setText(R.string.pin_repeat_header);
                }
            }else{
                //повтор пин-кода
                title.setText(R.string.pin_repeat_header);
                if (k.equals("-1")){
                    //нажатие backspace
                    if (pin.getConfirmed().length() >= 1) {
                        pin.setConfirmed(pin.getConfirmed().substring(0, pin.getConfirmed().length() - 1));
                    }
                } else{
                    //обычное нажатие
                    pin.setConfirmed(pin.getConfirmed() + k);
                }
                // On the fourth repeated digit the two strings are compared: a match sends the
                // first PIN to onPinConfirmed, otherwise both are cleared and showError(false)
                // paints the error dots, so typing restarts from the first PIN.
                if (pin.getConfirmed().length() == maxLength){
                    //последний символ введен
                    if (pin.matches()){
                        if (listener != null) listener.onPinConfirmed(pin.getEntered());
                    }else{
                        pin.clear();
                        error.setVisibility(VISIBLE);
                        showError(false);
                    }
                }else{
                    // Fewer than four repeated digits: the dots reflect the length of confirmed.
                    updatePinDots(false);
                }
            }
        }
    }

    // методы-слушатели
    private void onKey0Click(View v){
        handleKey("0");
    }

    private void onKey1Click(View v){
        handleKey("1");
    }

    private void onKey2Click(View v){
        handleKey("2");
    }

    private void onKey3Click(View v){
        handleKey("3");
    }

    private void onKey4Click(View v){
        handleKey("4");
    }

    private void onKey5Click(View v){
        handleKey("5");
    }

    private void onKey6Click(View v){
        handleKey("6");
    }

    private void onKey7Click(View v){
        handleKey("7");
    }

    private void onKey8Click(View v){ handleKey("8"); }

    private void onKey9Click(View v){
        handleKey("9");
    }

    private void onBackspaceClick(View v){
        // The "-1" marker is what handleKey treats as backspace.
        handleKey("-1");
    }

    private void onFingerprintClick(View v){
        // Availability is checked again at click time, so nothing is requested when no listener is
        // set or fingerprint is unavailable.
        if (listener != null && FingerprintUtils.isFingerprintAvailable()) listener.onFingerprintRequested();
    }

    private void onRemindClick(View v){
        if (listener != null) listener.onRemindRequested();
    }

    private void initViews(){
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_code_input_view, this, true);
        title = findViewById(R.id.pin_enter_title);
        error = findViewById(R.id.pin_error);
        dot0 = findViewById(R.id.pin_enter_0);
        dot1 = findViewById(R.id.pin_enter_1);
        dot2 = findViewById(R.id.pin_enter_2);
        dot3 = findViewById(R.id.pin_enter_3);
        key0 = findViewById(R.id.auth_view_button_0);
        key1 = findViewById(R.id.auth_view_button_1);
        key2 = findViewById(R.id.auth_view_button_2);
        key3 = findViewById(R.id.auth_view_button_3);
        key4 = findViewById(R.id.auth_view_button_4);
        key5 = findViewById(R.id.auth_view_button_5);
        key6 = findViewById(R.id.auth_view_button_6);
        key7 = findViewById(R.id.auth_view_button_7);
        key8 = findViewById(R.id.auth_view_button_8);
        key9 = findViewById(R.id.auth_view_button_9);
        fingerButton = findViewById(R.id.auth_view_button_finger);
        backspaceButton = findViewById(R.id.auth_view_button_bs);
        remindText = findViewById(R.id.pin_remind_code);
    }

    /**
     * Сброс введённых пин-кодов и возврат индикатора в исходное состояние
     */
    public void resetPin(){
        // Clearing first makes updatePinDots read length zero and draw all four dots inactive,
        // which also hides the error label.
        pin.clear();
        updatePinDots(true);
    }

    /**
     * Отображение ошибки ввода, введённые пин-коды сбрасываются
     * @param showHidden - true: текст ошибки скрывается; false: индикатор и текст ошибки показываются
     */
    public void showError(boolean showHidden){
        // The error text depends on the mode; in NONE mode the previous text stays.
        if (workMode == WorkMode.SET) error.setText(R.string.pin_enter_error);
        else if (workMode == WorkMode.CHECK) error.setText(R.string.pin_input_error);
        // Both PINs are dropped whichever way the error is shown, so the next key starts a fresh
        // first PIN.
        pin.clear();
        // false paints all four dots with the error image and shows the text; true only hides the
        // text and leaves the dots as drawn.
        if (!showHidden) {
            dot0.setImageResource(R.drawable.pin_error);
            dot1.setImageResource(R.drawable.pin_error);
            dot2.setImageResource(R.drawable.pin_error);
            dot3.setImageResource(R.drawable.pin_error);
            error.setVisibility(VISIBLE);
        }else{
            error.setVisibility(GONE);
        }
    }

    /**
     * Applies the current workMode to the extra controls: SET hides the remind link and makes the
     * fingerprint button invisible, any other mode shows the link and shows the button only if
     * canUseFingerprint is set and fingerprint is available. INVISIBLE rather than GONE keeps the
     * button's space in the layout.
     */
    @Override
    public void onContentReady() {
        if (workMode == WorkMode.SET){
            remindText.setVisibility(GONE);
            fingerButton.setVisibility(INVISIBLE);
        }else{
            remindText.setVisibility(VISIBLE);
            fingerButton.setVisibility(canUseFingerprint && FingerprintUtils.isFingerprintAvailable() ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Callbacks for the host: onPinEntered receives the four-digit PIN in CHECK mode,
     * onPinConfirmed the verified new PIN in SET mode.
     */
    public interface PinListener{
        void onPinEntered(String pin);
        void onPinConfirmed(String pin);
        void onRemindRequested();
        void onFingerprintRequested();
    }

    public void setListener(PinListener listener){
        this.listener = listener;
    }

    /**
     * Both NONE and SET report false.
     */
    public boolean isCheckMode(){
        return workMode == WorkMode.CHECK;
    }

    public void setWorkMode(WorkMode mode){
        // Nothing is redrawn here; onContentReady and the next key press pick up the new mode.
        this.workMode = mode;
    }

    public void setCanUseFingerPrint(boolean canUseFingerPrint){
        this.canUseFingerprint = canUseFingerPrint;
    }

    /**
     * Pair of strings for the first and repeated PIN, both starting empty; matches compares them
     * exactly, so two empty strings also match.
     */
    public static class PinBuffer{
        private String entered = "";
        private String confirmed = "";

        String getEntered(){
            return entered;
        }

        String getConfirmed(){
            return confirmed;
        }

        void setEntered(String entered){
            this.entered = entered;
        }

        void setConfirmed(String confirmed){
            this.confirmed = confirmed;
        }

        public boolean matches(){
            return entered.equals(confirmed);
        }

        public void clear(){
            entered = "";
            confirmed = "";
        }
    }

}
