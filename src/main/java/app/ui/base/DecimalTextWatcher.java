/*
 * TextWatcher that reformats a numeric EditText after each edit. It strips grouping separators,
 * caps fraction digits, parses the value, clamps it to [minValue, maxValue] and writes it back
 * with thousands grouping, keeping the cursor at the same offset from the end. onTextChanged
 * records whether the decimal separator is present, and afterTextChanged uses that flag to choose
 * between the fraction and integer output. The watcher removes itself while rewriting the text, so
 * its own setText does not re-enter it.
 */
package app.ui.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import text.AmountFormatter;
import text.NumberUtils;
import text.SeparatorUtils;

public final class DecimalTextWatcher implements TextWatcher {

    private final EditText editText;
    private final DecimalFormat fractionFormat;
    private final DecimalFormat integerFormat;
    private final double maxValue;
    private final double minValue;
    private final String groupingSeparator;
    private final String decimalSeparator;
    private boolean hasDecimalSeparator;
    private final int maxFractionDigits;
    private final AmountFormatter numberFormatter;

    public DecimalTextWatcher(EditText editText, String groupingSeparator, String decimalSeparator
            , int maxFractionDigits, double maxValue, double minValue) {
        this.editText = editText;
        this.hasDecimalSeparator = false;
        this.maxFractionDigits = maxFractionDigits;
        DecimalFormatSymbols symbols = SeparatorUtils.applySeparators(new DecimalFormatSymbols(), decimalSeparator, groupingSeparator);
        // Groups digits in threes. The maximum fraction digits set below override the two in the
        // pattern, and the decimal separator is always shown.
        this.fractionFormat = new DecimalFormat("#,###.##", symbols);
        this.fractionFormat.setDecimalSeparatorAlwaysShown(true);
        this.fractionFormat.setGroupingUsed(true);
        this.fractionFormat.setGroupingSize(3);
        this.fractionFormat.setMaximumFractionDigits(maxFractionDigits);
        // Integer-only pattern, used when no separator was typed or the value has no fractional
        // part.
        this.integerFormat = new DecimalFormat("#,###", symbols);
        this.integerFormat.setGroupingUsed(true);
        this.integerFormat.setGroupingSize(3);
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        this.numberFormatter = new AmountFormatter(fractionFormat, maxFractionDigits);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        char symbol = fractionFormat.getDecimalFormatSymbols().getDecimalSeparator();
        // The separator char comes from the format's symbols, which were built with
        // decimalSeparator in the constructor.
        this.hasDecimalSeparator = s.toString().contains(String.valueOf(symbol));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        editText.removeTextChangedListener(this);
        String text = null;
        try {
            int inilen = editText.getText().length();
            // Grouping separators are removed so the parser sees a bare number; for example, with
            // a space separator "1 2345" becomes "12345".
            text = editable.toString().replace(String.valueOf(groupingSeparator), "");
            text = formatNumber(text, maxFractionDigits);
            Number number = fractionFormat.parse(text);
            // Ограничиваем значение заданными пределами.
            if (number != null && number.doubleValue() > maxValue) {
                number = maxValue;
                // String.valueOf writes a '.' decimal point, as in 500.0, which the step below
                // converts to the configured separator.
                text = String.valueOf(maxValue);
            } else if (number != null && number.doubleValue() < minValue) {
                number = minValue;
                text = String.valueOf(minValue);
            }
            if (!TextUtils.isEmpty(text)) {
                if (!text.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    text = text.replaceAll("[.]", decimalSeparator);
                }
            }
            int cursorPoint = editText.getSelectionStart();
            if (hasDecimalSeparator) {
                if (number != null) {
                    boolean decimalAtEnd = false;
                    // When the text ends with the separator, only what follows its first
                    // occurrence is passed on, and the separator is appended to the formatted
                    // result. This way a just-typed "12," keeps its trailing separator.
                    if (text.endsWith(decimalSeparator)) {
                        text = text.substring(text.indexOf(decimalSeparator) + 1);
                        decimalAtEnd = true;
                    }
                    String formattedText = numberFormatter.format(text, number.doubleValue());
                    if (decimalAtEnd) {
                        formattedText += decimalSeparator;
                    }
                    editText.setText(formattedText);
                }
            } else {
                // No separator was typed, but clamping can add one. A whole value is then shown in
                // the integer format, so 500.0 appears as "500".
                if (text.contains(decimalSeparator)) {
                    if (number != null) {
                        if (number.doubleValue() - number.intValue() == 0) {
                            editText.setText(integerFormat.format(number));
                        } else {
                            editText.setText(numberFormatter.format(text, number.doubleValue()));
                        }
                    }
                } else {
                    // With a null number, DecimalFormat.format throws an IllegalArgumentException,
                    // which the catch below handles.
                    editText.setText(integerFormat.format(number));
                }
            }
            // Keeps the cursor at its offset from the end. With a comma grouping separator, "1234"
            // with the cursor at 4 becomes "1,234", so the cursor moves to 5.
            int newCursorPoint = cursorPoint + (editText.getText().length() - inilen);
            if (newCursorPoint >= 0 && newCursorPoint <= editText.getText().length()) {
                editText.setSelection(newCursorPoint);
            } else {
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (Exception e) {
            if (text != null) {
                // A lone minus fails to parse, so it is kept with the cursor after it, letting the
                // user go on typing a negative number. Any other failure clears the field.
                if (text.equals("-")) {
                    editText.setText("-");
                    editText.setSelection(1);
                } else {
                    editText.setText("");
                }
            } else {
                editText.setText("");
            }
        }
        // Re-registered outside the try, so the watcher stays active after both success and
        // failure.
        editText.addTextChangedListener(this);
    }

    private String formatNumber(String charSequence, int maxFractionDigtis) {
        return NumberUtils.limitFractionDigits(fractionFormat, charSequence, maxFractionDigtis);
    }
}
