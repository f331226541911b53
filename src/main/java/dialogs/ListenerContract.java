/*
 * Lets the host report a road event at a map point. The host sets the listener and position before
 * the dialog is built, and onCreateDialog lists the event types VelvaDexManager holds. The send
 * button checks the choice and then calls send, which stores a create request on the manager and
 * sends it off the main thread, with the result handled back on the main thread. Pending sends are
 * dropped in onDestroy.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import sf.DialogHelper;
import velvadex.VelvaDexManager;

/**
 * The dialog for reporting a road event at a point of the map (a long press on it): the user
 * picks the kind of event and may add a comment; the report is sent to the server and the host is
 * told once it is accepted.
 */
public class ListenerContract extends DialogHelper {

    /** Told when a road event was reported: the map's data changed and can be shown again. */
    public interface Listener {
        void onDataChanged();
    }

    @Nullable
    private Listener listener;
    @Nullable
    private MapGeoPosition position;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Where the event is. */
    public void setPosition(@Nullable MapGeoPosition position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<RoadEventType> types = new ArrayList<>();
        // The list is raw, and entries that are not RoadEventType are skipped; names is built from
        // types only, so names.get(i) is always the name of types.get(i).
        List loaded = VelvaDexManager.getInstance().getRoadEventTypes();
        if (loaded != null) {
            for (Object type : loaded) {
                if (type instanceof RoadEventType) types.add((RoadEventType) type);
            }
        }
        List<String> names = new ArrayList<>();
        for (RoadEventType type : types) {
            names.add(type.getName());
        }

        // No parent view is passed; the AlertDialog's setView places the content.
        android.view.View content = getLayoutInflater().inflate(R.layout.dialog_road_event_create, null);
        ListView typeList = content.findViewById(R.id.road_event_types);
        EditText commentView = content.findViewById(R.id.road_event_comment);
        typeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        typeList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        // The first type starts checked so a user who doesn't choose still sends something; with
        // no types nothing is checked and send only shows the hint.
        if (!names.isEmpty()) {
            typeList.setItemChecked(0, true);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_create_title)
                .setView(content)
                .setPositiveButton(R.string.road_event_create_send, null)
                .setNegativeButton(R.string.road_event_create_cancel, (d, which) -> dismiss())
                .create();
        // The send button checks the choice first, so it does not close the dialog by itself.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Gives -1 (ListView.INVALID_POSITION) when no row is checked, which the range test
            // below catches.
            int checked = typeList.getCheckedItemPosition();
            // A missing position is refused here too, because send reads its latitude and
            // longitude without a null check.
            if (checked < 0 || checked >= types.size() || position == null) {
                Toast.makeText(requireContext(), R.string.road_event_create_choose_type, Toast.LENGTH_SHORT).show();
                return;
            }
            String comment = commentView.getText().toString().trim();
            // A blank comment is sent as null rather than as an empty string.
            send(types.get(checked), TextUtils.isEmpty(comment) ? null : comment);
        }));
        return dialog;
    }

    private void send(RoadEventType type, @Nullable String comment) {
        VelvaDexManager manager = VelvaDexManager.getInstance();
        // The manager keeps this request until sendCreateRequestAsync picks it up, so the two
        // calls must run in this order.
        manager.setCreateRequest(new RoadEventCreateRequest(type.getId(), position.getLatitude(), position.getLongitude(), comment));
        // The application context is taken now: requireContext throws once the fragment is
        // detached, and the result can come after that.
        android.content.Context appContext = requireContext().getApplicationContext();
        disposables.add(manager.sendCreateRequestAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    // A null or false result counts as failure; the dialog then stays open so the
                    // user can try again.
                    if (Boolean.TRUE.equals(sent)) {
                        Toast.makeText(appContext, R.string.road_event_create_sent, Toast.LENGTH_SHORT).show();
                        if (listener != null) listener.onDataChanged();
                        // Allows state loss because the result may arrive after the host's state
                        // was saved, when a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    } else {
                        Toast.makeText(appContext, R.string.road_event_create_failed, Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(appContext, R.string.road_event_create_failed, Toast.LENGTH_SHORT).show()));
    }

    @Override
    public void onDestroy() {
        // Disposes pending sends so their callbacks never reach a destroyed fragment; clear keeps
        // the container usable.
        disposables.clear();
        super.onDestroy();
    }
}
