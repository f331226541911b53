/*
 * The road event comes in through setRoadEvent and is kept only in a field, not in the arguments.
 * A dialog that is built without that call, such as one the framework rebuilds, shows the general
 * title and the no-comment text.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import sf.DialogHelper;
import velvadex.VelvaDexManager;

/**
 * Shows a road event the user tapped on the map: its kind and the comment left with it.
 */
public class RoadEventDialog extends DialogHelper {

    @Nullable
    private RoadEvent roadEvent;

    public void setRoadEvent(@Nullable RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String title = getString(R.string.road_event_view_title);
        String message = null;
        if (roadEvent != null) {
            // The kind is looked up by the event's type id. When no type is found or its name is
            // empty, the general title stays.
            RoadEventType type = VelvaDexManager.getInstance().findRoadEventType(roadEvent.getTypeId());
            if (type != null && !TextUtils.isEmpty(type.getName())) {
                title = type.getName();
            }
            message = roadEvent.getComment();
        }
        // A null or empty comment is replaced with the no-comment text, so the message is never
        // blank.
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.road_event_view_no_comment) : message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
