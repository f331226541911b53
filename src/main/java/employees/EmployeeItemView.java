package employees;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A row of a family member: name, phone and, when the list is editable, a button that removes the
 * member.
 */
public class EmployeeItemView extends ConstraintLayout {
    private final TextView nameView;
    private final TextView phoneView;
    private final ImageView removeView;

    private ClientInfo.Employee employee;
    private boolean editable;

    public EmployeeItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item_employee, this, true);
        nameView = findViewById(R.id.employee_name);
        phoneView = findViewById(R.id.employee_phone);
        removeView = findViewById(R.id.employee_remove);
        removeView.setVisibility(GONE);
    }

    public void setEmployee(ClientInfo.Employee employee) {
        this.employee = employee;
        nameView.setText(employee.getName());
        phoneView.setText(employee.getPhone());
    }

    /** An editable row can be tapped and shows the remove button. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        setClickable(editable);
        removeView.setVisibility(editable ? VISIBLE : GONE);
    }

    /** Told with the member when its remove button is tapped (editable rows only). */
    public void setOnRemoveEmployeeListener(Function1<ClientInfo.Employee, Unit> listener) {
        removeView.setOnClickListener(listener == null ? null : v -> {
            if (editable && employee != null) {
                listener.invoke(employee);
            }
        });
    }
}
