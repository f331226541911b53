/*
 * Renders one Requirement into a single TextView, choosing the text by the value's type each time
 * onContentReady runs. Numbers go through two static DecimalFormat instances shared by every
 * instance, plus AmountFormatter for fractions. The decimal branch pads the fraction with zeros up
 * to the computed precision. Dates go through DateFormatter with day-first patterns, and empty
 * strings show a dash. Several branches leave the previous text in place instead of clearing it.
 */
package app.jaldato.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import app.ui.base.OverscrollDisabledLayout;

import time.DateFormatter;

import text.AmountFormatter;
import text.DistanceUtils;
import text.NumberUtils;
import text.SpanUtils;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Shows one requirement as "name - value", formatted by its value type. setRequirement does not
 * refresh the text; the next onContentReady does.
 */
public class RequirementAttrView extends OverscrollDisabledLayout {

    /**
     * Static, so one instance serves every view; used for whole numbers in the NUM and NUM_LIST
     * branches.
     */
    private final static DecimalFormat integerFormat = DistanceUtils.createIntegerFormat();

    /**
     * Static and shared as well. The NUM branch raises its minimum fraction digits before use and
     * this class never lowers them, so that setting carries into later formatting in any instance,
     * including the NUM_LIST branch.
     */
    private final static DecimalFormat decimalFormat = DistanceUtils.createDecimalFormat();

    /**
     * Set only through setRequirement; while it is null, onContentReady leaves the text unchanged.
     */
    private Requirement requirement;

    private TextView valueView;

    public RequirementAttrView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflates with attachToRoot true, so the returned view is this layout and valueView is
        // looked up inside it.
        View parent = layoutInflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);
        valueView = parent.findViewById(R.id.work_attrs_name);
    }

    @Override
    protected void onContentReady() {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                // A value type without a case here leaves the text untouched, so whatever was
                // shown before stays.
                switch (value.getValueType()) {
                    case BOOL:
                        // A false flag clears the text.
                        if (value.getBooleanValue()) {
                            valueView.setText(requirement.getName());
                        } else {
                            valueView.setText("");
                        }
                        break;
                    case NUM:
                        // Decimal values are shown with the fraction precision that NumberUtils
                        // reports for the number read as a float; a precision of zero takes the
                        // integer path below.
                        if (value.isDecimalValue()) {
                            double doubleValue = value.getDecimalValue();
                            String valueString = String.valueOf(doubleValue);
                            if (!TextUtils.isEmpty(valueString)) {
                                int precision = NumberUtils.getFractionDigits((float) doubleValue);
                                if (precision > 0) {
                                    decimalFormat.setMinimumFractionDigits(precision);
                                    AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, precision);
                                    String proceededValueString = amountFormatter.format(valueString, doubleValue);

                                    // count all symbols after the decimal separator
                                    int numberOfDigits = proceededValueString.substring(proceededValueString.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1).length();

                                    // numberOfDigits counts everything after the first decimal
                                    // separator; if there is none, indexOf gives -1 and the whole
                                    // string is counted. A string ending in the separator gets
                                    // precision zeros, e.g. with '.' and precision 2, "5." becomes
                                    // "5.00".
                                    if (proceededValueString.endsWith(NumberUtils.getDecimalSeparator())) {
                                        proceededValueString += SpanUtils.repeat("0", precision);
                                        valueView.setText(
                                                String.format("%1$s - %2$s",
                                                        requirement.getName(),
                                                        proceededValueString)
                                        );
                                        return;
                                    } else if (numberOfDigits < precision) {
                                        // Pads a short fraction: with precision 3 and formatted
                                        // text "2.5", one digit is counted and two zeros are
                                        // added, giving "2.500".
                                        proceededValueString += SpanUtils.repeat("0", precision - numberOfDigits);
                                        valueView.setText(
                                                String.format("%1$s - %2$s",
                                                        requirement.getName(),
                                                        proceededValueString)
                                        );
                                        return;
                                    }

                                    // Reached when the fraction already has at least precision
                                    // digits; the value is formatted again instead of reusing the
                                    // string built above.
                                    valueView.setText(
                                            String.format("%1$s - %2$s",
                                                    requirement.getName(),
                                                    amountFormatter.format(valueString, doubleValue))
                                    );
                                } else {
                                    // The int cast truncates toward zero, so any fraction not
                                    // reported by getFractionDigits is dropped.
                                    valueView.setText(
                                            String.format("%1$s - %2$s",
                                                    requirement.getName(),
                                                    integerFormat.format((int) doubleValue))
                                    );
                                }
                            }
                        } else {
                            // Non-decimal numbers are read as a long and shown with no fraction.
                            long longValue = value.getNumberValue();
                            valueView.setText(
                                    String.format("%1$s - %2$s",
                                            requirement.getName(),
                                            integerFormat.format(longValue)
                                    )
                            );
                        }
                        break;
                    case NUM_LIST:
                        double doubleValue = value.getDecimalValue();
                        int intValue = (int) doubleValue;
                        // Whole values such as 4.0 show through integerFormat as "4". Others, such
                        // as 4.25, go through AmountFormatter at the number's precision, without
                        // the zero padding used for NUM.
                        if ((doubleValue - intValue) == 0) {
                            valueView.setText(
                                    String.format("%1$s - %2$s",
                                            requirement.getName(),
                                            integerFormat.format(intValue)
                                    )
                            );
                        } else {
                            String valueString = String.valueOf(doubleValue);
                            if (!TextUtils.isEmpty(valueString)) {
                                int precision = NumberUtils.getFractionDigits((float) doubleValue);
                                AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, precision);
                                valueView.setText(
                                        String.format("%1$s - %2$s",
                                                requirement.getName(),
                                                amountFormatter.format(valueString, doubleValue))
                                );
                            }
                        }
                        break;
                    case STR:
                    case ENUM:
                        // A null or empty string shows an em dash after the name rather than an
                        // empty value.
                        valueView.setText(String.format("%1$s - %2$s",
                                requirement.getName(),
                                TextUtils.isEmpty(value.getStringValue()) ? "—" : value.getStringValue()
                        ));
                        break;
                    case DATE:
                    case DATE_TIME:
                        long dateTimestamp = value.getNumberValue();
                        // A zero or negative timestamp counts as unset and keeps the previous
                        // text.
                        if (dateTimestamp > 0) {
                            Date date = new Date(dateTimestamp);
                            // DATE shows only the day. DATE_TIME adds hours and minutes, plus
                            // seconds when the value asks for them.
                            String valueStr = value.getValueType() == Requirement.ValueType.DATE
                                    ? DateFormatter.getInstance().format(date, "dd.MM.yyyy")
                                    : DateFormatter.getInstance().format(date, value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");

                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), valueStr));
                        }
                        break;
                }
            }
        }
    }

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}
