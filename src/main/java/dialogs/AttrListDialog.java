/*
 * Setters store the requirement and listener before the dialog is built, and onCreateDialog reads
 * them only then. It turns the requirement's value list into single-choice rows, marks the row
 * equal to the current value, and on a tap reports the row's index and closes.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import sf.DialogHelper;

/**
 * Lets the user pick one of the allowed values of an order requirement (a number from its list,
 * or one of its named values); the current value is marked.
 */
public class AttrListDialog extends DialogHelper {

    public interface AttrSelectListener {
        /** The user picked the value at index of the requirement's value list. */
        void onRequirementValueSelected(Requirement requirement, int index);
    }

    @Nullable
    private Requirement requirement;
    @Nullable
    private AttrSelectListener listener;

    public void setRequirement(@Nullable Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(@Nullable AttrSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<String> items = new ArrayList<>();
        // -1 means no row is checked, which setSingleChoiceItems takes as "none marked"; it stays
        // so when nothing matches or there is no value.
        int checked = -1;
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value != null) {
            Object current = value.getCurrentValue();
            // A number list is used only when the type says so and the list exists; in any other
            // case the string list is tried, whatever the type.
            if (value.getValueType() == Requirement.ValueType.NUM_LIST && value.getTypeNumListValues() != null) {
                List<Double> numbers = value.getTypeNumListValues();
                for (int i = 0; i < numbers.size(); i++) {
                    Double number = numbers.get(i);
                    // A null number still gets an empty row, so row i stays value i of the list;
                    // 2.50 shows as "2.5" and 10.0 as "10", not "1E+1".
                    items.add(number == null ? "" : BigDecimal.valueOf(number).stripTrailingZeros().toPlainString());
                    // Compared as doubles, so a current Integer 3 matches 3.0; when equal values
                    // repeat, the last one is marked.
                    if (number != null && current instanceof Number && ((Number) current).doubleValue() == number) {
                        checked = i;
                    }
                }
            } else if (value.getTypeStrListValues() != null) {
                List<String> names = value.getTypeStrListValues();
                for (int i = 0; i < names.size(); i++) {
                    items.add(names.get(i));
                    if (names.get(i) != null && names.get(i).equals(current)) {
                        checked = i;
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(requirement != null ? requirement.getName() : null)
                .setNegativeButton(R.string.attr_list_dialog_cancel, null);
        // Each list entry added exactly one row, so which is also the index into the requirement's
        // own list.
        builder.setSingleChoiceItems(items.toArray(new String[0]), checked, (d, which) -> {
            if (listener != null && requirement != null) {
                listener.onRequirementValueSelected(requirement, which);
            }
            dismiss();
        });
        return builder.create();
    }
}
