/*
 * Feeds a RecyclerView with one row per requirement, choosing the row view by the requirement's
 * value type and binding it according to the current ViewMode. Row types round-trip through the
 * ValueType ordinal: getItemViewType returns it, onCreateViewHolder maps it back with valueTypeAt,
 * and the holder looks up only the child views that type uses. In PARAMS mode rows are editable:
 * step buttons, text watchers and checkbox clicks write the new value into the Requirement, store
 * it back into the shared requirements list at its position, and restyle the name when the value
 * switches between missing and present. In STATUS and HISTORY mode inputs are disabled, step
 * buttons and arrows are hidden, and right-side spacing is removed. Mode and list are read at bind
 * time, so changing them affects only rows bound afterwards.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.ui.base.DecimalTextWatcher;
import app.ui.base.DigitsAndSeparatorsFilter;
import app.ui.base.NumericSymbolsFilter;
import recycler.BaseAdapter;
import app.ui.requirements.AttrRowView;
import app.ui.requirements.BoolRequirementView;
import app.ui.requirements.NumberRequirementView;
import app.ui.requirements.StringRequirementView;
import time.DateFormatter;
import text.AmountFormatter;
import text.DistanceUtils;
import text.NumberUtils;
import text.ScreenUtils;
import text.SpanUtils;
import text.ThemeUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * Предоставляет содержимое списка
 */
public class RequirementsAdapter2 extends BaseAdapter {

	/** Состояния, в которых работает адаптер */
	public enum ViewMode {
		/**
		 * PARAMS makes rows editable; STATUS and HISTORY show values read-only and drop the right
		 * margin and padding of value views.
		 */
		PARAMS, STATUS, HISTORY
	}

	/** Направления инкремента числовых данных */
	public enum StepDirection {
		ADD, SUB
	};

	/**
	 * Used to build row views and to resolve colors, dimensions, integers and drawables.
	 */
	private final Context context;

	/**
	 * Raw list of Requirement objects; holders replace entries in place with set(i, ...), so the
	 * list must support set, and whoever holds the same reference sees the edited values.
	 */
	private List requirements;
	/**
	 * Null matches no mode: inputs are disabled and buttons hidden, but the STATUS/HISTORY layout
	 * changes are not applied.
	 */
	private ViewMode mode;

	/**
	 * Shared by every holder; writeNumberText resets decimalFormat's minimum fraction digits, and
	 * that setting stays on the shared instance.
	 */
	private final DecimalFormat integerFormat;
	private final DecimalFormat decimalFormat;

	public RequirementsAdapter2(Context context) {
		super();
		this.context = context;
		this.integerFormat = DistanceUtils.createIntegerFormat();
		this.decimalFormat = DistanceUtils.createDecimalFormat();
	}

	public List getRequirements() {
		return requirements;
	}

	public void bindRequirement(RequirementViewHolder vh, int i) {
		if (requirements != null) {
			// Binding adds text watchers and listeners without removing earlier ones; marking the
			// holder non-recyclable keeps it from being reused for another position.
			vh.setIsRecyclable(false);
			vh.bindValues((Requirement) requirements.get(i), i);
		}
	}

	@Override
	public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// viewType is a ValueType ordinal; the -1 that getItemViewType returns for a null entry
		// maps to null and ends in a RuntimeException.
		Requirement.ValueType type = valueTypeAt(viewType);
		if (type == null) {
			throw new RuntimeException();
		}

		View view;

		switch (type) {
		case BOOL:
			view = new BoolRequirementView(context);
			break;
		case NUM:
			view = new NumberRequirementView(context);
			break;
		case NUM_LIST:
		case ENUM:
		case DATE:
		case DATE_TIME:
			view = new AttrRowView(context);
			break;
		case STR:
			view = new StringRequirementView(context);
			break;
		default:
			view = null;
			break;
		}

		// Rows fill the list width and take their height from their content.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		RequirementViewHolder vh = new RequirementViewHolder(view, viewType);
		return vh;
	}

	public void setMode(ViewMode mode) {
		this.mode = mode;
	}

	public void setRequirements(List requirements) {
		this.requirements = requirements;
	}

	@Override
	public int getItemCount() {
		if (requirements != null) {
			return requirements.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Stays -1 when the list or the entry is null.
		int res = -1;
		if (requirements != null) {
			Requirement requirement = (Requirement) requirements.get(position);
			if (requirement != null) {
				// Requires a non-null value; the ordinal becomes the view type, so valueTypeAt
				// must list the constants in the enum's declaration order for the round trip to
				// hold.
				Requirement.ValueType vt = requirement.getValue().getValueType();
				res = vt.ordinal();
			}
		}
		return res;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		bindRequirement((RequirementViewHolder) holder, i);
	}

	// Тип значения по типу представления (порядковому номеру ValueType)
	private Requirement.ValueType valueTypeAt(int position) {
		// If ValueType's declaration order differs from this switch, view types map to the wrong
		// row views.
		switch (position) {
		case 0:
			return Requirement.ValueType.BOOL;
		case 1:
			return Requirement.ValueType.NUM;
		case 2:
			return Requirement.ValueType.NUM_LIST;
		case 3:
			return Requirement.ValueType.STR;
		case 4:
			return Requirement.ValueType.ENUM;
		case 5:
			return Requirement.ValueType.DATE;
		case 6:
			return Requirement.ValueType.DATE_TIME;
		default:
			return null;
		}
	}

	public class RequirementViewHolder extends RecyclerView.ViewHolder {

		private final View root;
		private final TextView nameView;
		private TextView valueView;
		private EditText numberField;
		private View minusButton;
		private View plusButton;
		private EditText textField;
		private ImageView checkBox;
		private ImageView arrowView;

		/**
		 * position is the view type; only the fields that type needs are looked up and the rest
		 * stay null, which is why the number, boolean and string binders check their fields for
		 * null.
		 */
		private RequirementViewHolder(View itemView, int position) {
			super(itemView);

			// Passed to setupItemView for list, enum and date rows in PARAMS mode.
			root = itemView.findViewById(R.id.root);

			nameView = (TextView) itemView.findViewById(R.id.attr_name);

			if (position == Requirement.ValueType.BOOL.ordinal()) {
				checkBox = (ImageView) itemView.findViewById(R.id.image_view);
			} else if (position == Requirement.ValueType.NUM.ordinal()) {
				minusButton = itemView.findViewById(R.id.value_minus);
				numberField = (EditText) itemView.findViewById(R.id.number_value);
				plusButton = itemView.findViewById(R.id.value_plus);
			} else if (position == Requirement.ValueType.NUM_LIST.ordinal()) {
				valueView = (TextView) itemView.findViewById(R.id.attr_value);
				arrowView = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
			} else if (position == Requirement.ValueType.ENUM.ordinal()) {
				valueView = (TextView) itemView.findViewById(R.id.attr_value);
				arrowView = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
			} else if (position == Requirement.ValueType.DATE.ordinal()) {
				valueView = (TextView) itemView.findViewById(R.id.attr_value);
				arrowView = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
			} else if (position == Requirement.ValueType.DATE_TIME.ordinal()) {
				valueView = (TextView) itemView.findViewById(R.id.attr_value);
				arrowView = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
			} else if (position == Requirement.ValueType.STR.ordinal()) {
				textField = (EditText) itemView.findViewById(R.id.attr_text);
			}
		}

		private void bindValues(Requirement requirement, int i) {
			nameView.setTextColor(getTextColor(requirement));
			nameView.setText(requirement.getName());
			nameView.setTypeface(getTypefaceFor(requirement));
			// Resource limit for the name; it is applied after layout by limitLines.
			int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
			limitLines(nameView, maxLines);
			switch (requirement.getValue().getValueType()) {
			case BOOL:
				bindBoolean(requirement, i);
				break;
			case NUM:
				bindNumber(requirement, i);
				break;
			case NUM_LIST:
			case ENUM:
				// Only in PARAMS mode is setupItemView applied to the row root; other modes just
				// display the value.
				if (mode == ViewMode.PARAMS)
					setupItemView(root, i);
				bindNumList(requirement);
				break;
			case DATE:
			case DATE_TIME:
				if (mode == ViewMode.PARAMS)
					setupItemView(root, i);
				bindDate(requirement);
				break;
			case STR:
				bindString(requirement, nameView, textField, i);
				break;
			default:
				break;
			}

		}

		private void bindNumber(Requirement requirement, int index) {

			// These fields are set only for NUM rows, so any other row type skips number binding
			// entirely.
			if ((minusButton != null) && (numberField != null) && (plusButton != null)) {
				numberField.setTextColor(getTextColor(requirement));
				numberField.setTypeface(getTypefaceFor(requirement));

				// Color and typeface are applied before this check, so a row without a value is
				// still styled.
				if (requirement.getValue() == null) {
					return;
				}

				String decimalSeparator = NumberUtils.getDecimalSeparator();
				String groupingSeparator = NumberUtils.getGroupingSeparator();

				// Step buttons work only in PARAMS mode; otherwise they are removed from layout.
				if (mode == ViewMode.PARAMS) {
					bindStepButton(minusButton, numberField, StepDirection.SUB, requirement, decimalSeparator);
				} else {
					minusButton.setVisibility(View.GONE);
				}

				if (mode == ViewMode.PARAMS) {
					bindStepButton(plusButton, numberField, StepDirection.ADD, requirement, decimalSeparator);
				} else {
					plusButton.setVisibility(View.GONE);
				}

				// Order matters: input filters and the DecimalTextWatcher are attached before
				// writeNumberText, so they see the initial text, while watchNumberInput is
				// attached after it, so binding itself does not write back into the list.
				setSelectAllListeners(numberField);
				limitTextWidth(numberField);
				setNumberFilters(requirement, numberField, decimalSeparator, groupingSeparator);
				writeNumberText(requirement, numberField);
				watchNumberInput(requirement, index, numberField);
				// The field stays focusable for selection only while editable.
				numberField.setEnabled(mode == ViewMode.PARAMS);

				if (checkStatusOrHistory()) {
					alignRight(numberField);
					clearRightMargin(numberField);
					clearRightPadding(numberField);
				}

			}

		}

		private void stepValue(Requirement requirement, StepDirection sign,
				EditText et, String decimalSeparator, View v) {
			// Decimal values step in floating point and are written back with writeNumberText;
			// integer values use the long branch below.
			if (requirement.getValue().isDecimalValue()) {

				double currentValue = requirement.getValue().getDecimalValue();
				double max = requirement.getValue().getTypeNumMaxValue();
				double min = requirement.getValue().getTypeNumMinValue();
				double step = requirement.getValue().getTypeNumIncrement();

				// новое значение округляется до float
				if (sign == StepDirection.ADD) {
					currentValue = (float) (currentValue + step);
				} else {
					currentValue = (float) (currentValue - step);
				}

				// Bounds are strict here, so reaching or passing a limit clamps to it; example:
				// value 9.5, step 1, max 10 gives 10.5, which fails the test, so ADD stores 10.
				if ((currentValue < max) && (currentValue > min)) {
					requirement.getValue().setCurrentValue(
							(float) currentValue);
				} else {
					if (sign == StepDirection.ADD) {
						requirement.getValue().setCurrentValue(max);
					} else {
						requirement.getValue().setCurrentValue(min);
					}
				}

				// Setting the text fires the field's watchers, so watchNumberInput re-parses the
				// displayed text and stores that value again.
				writeNumberText(requirement, et);

			} else {

				// Bounds and increment are truncated to long before stepping.
				long currentValue = requirement.getValue().getNumberValue();
				long maxValue = (long) requirement.getValue()
						.getTypeNumMaxValue();
				long minValue = (long) requirement.getValue()
						.getTypeNumMinValue();
				long numIncrement = (long) requirement.getValue()
						.getTypeNumIncrement();

				if (sign == StepDirection.ADD) {
					currentValue = currentValue + numIncrement;
				} else {
					currentValue = currentValue - numIncrement;
				}

				// Bounds are inclusive; example: value 3, increment 5, min 0 with SUB gives -2,
				// which is out of range, so 0 is stored.
				if ((currentValue <= maxValue) && (currentValue >= minValue)) {
					requirement.getValue().setCurrentValue(
                            currentValue);
				} else {
					if (sign == StepDirection.ADD) {
						requirement.getValue().setCurrentValue(
                                maxValue);
					} else {
						requirement.getValue().setCurrentValue(
                                minValue);
					}
				}

				// Unlike writeNumberText, this path localizes the decimal point and pads the
				// fraction; the resulting setText is re-parsed by watchNumberInput.
				writeNumberValue(requirement, et, decimalSeparator);
			}
		}

		private void watchNumberInput(Requirement requirement, int i, EditText et) {
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (requirements != null) {
						String value = null;

                            // With non-default numerals the normalized text is converted to Latin
                            // digits so NumberUtils can parse it.
                            if (!ThemeUtils.isDefaultNumerals()) {
                                value = NumberUtils.toLatinDigits(normalizeNumberText(s));
                            } else {
                                value = normalizeNumberText(s);
                            }

							// The parse target follows the value's kind, decimal to double and
							// integer to long.
							if (requirement.getValue().isDecimalValue()) {
                                requirement.getValue().setCurrentValue(
                                        NumberUtils.parseDouble(value));

							} else {
                                requirement.getValue().setCurrentValue(
                                        NumberUtils.parseLong(value));

							}

						// Stores the same edited object back at the row's bound position.
						requirements.set(i, requirement);
						
						// Color changes only when the value switches between missing and present,
						// so restyling is skipped otherwise.
						if (nameView.getCurrentTextColor() != getTextColor(requirement)) {
							nameView.setTextColor(getTextColor(requirement));
							nameView.setTypeface(getTypefaceFor(requirement));
						}
						if (et.getCurrentTextColor() != getTextColor(requirement)) {
							et.setTextColor(getTextColor(requirement));
							et.setTypeface(getTypefaceFor(requirement));
						}
					}
				}
			});
		}

		private void setSelectAllListeners(EditText et) {
			// Clearing and requesting focus re-fires the focus listener, so a tap on an already
			// focused field selects all again.
			et.setOnClickListener(v -> {
				if (et.getText() != null) {
					et.clearFocus();
					et.requestFocus();
					et.selectAll();
				}
			});
			et.setOnFocusChangeListener((v, hasFocus) -> {
				if (hasFocus) {
					if (et.getText() != null) {
						et.selectAll();
					}
				}
			});
		}

		private void limitTextWidth(EditText et) {

			int buttonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
			int sideMargins = (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
			// Half the screen minus both step buttons and four small margins; example: screen
			// 1080, button 120, margin 16 gives 540 - 240 - 64 = 236 pixels.
			et.setMaxWidth(ScreenUtils.getScreenWidth() / 2 - buttonSize * 2 - sideMargins);
		}

		private void setNumberFilters(Requirement requirement, EditText et, String decimalSeparator, String groupingSeparator) {
			if (requirement.getValue().isDecimalValue()) {
				// Decimal fields accept digits and separators.
				InputFilter filter = new DigitsAndSeparatorsFilter();
				et.setFilters(new InputFilter[] { filter });

                if (ThemeUtils.isLocaleSeparatorUsed()) {
                    // The DecimalTextWatcher receives both separators, the allowed fraction length
                    // and the min/max bounds.
                    et.addTextChangedListener(new DecimalTextWatcher(et,groupingSeparator, decimalSeparator, requirement.getValue().getTypeNumFracLen(), requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
			} else {
				// Integer fields accept digits plus the minus sign when negatives are allowed and
				// the grouping separator; example: negatives allowed with grouping "," gives "-,".
				String symbols = "";
				if (requirement.getValue().negativeValuesAllowed()) {
					symbols += "-";
				}
				symbols += groupingSeparator;
				NumericSymbolsFilter f = new NumericSymbolsFilter();
				f.setAllowedSymbols(symbols);
                // setFilters replaces the field's whole filter array.
                et.setFilters(new InputFilter[] { f });
                if (ThemeUtils.isLocaleSeparatorUsed()) {
                    // Fraction length 0 here because the value is an integer.
                    et.addTextChangedListener(new DecimalTextWatcher(et,groupingSeparator, decimalSeparator, 0, requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
			}
		}

		private void writeNumberText(Requirement requirement, EditText et) {
			Requirement.Value value = requirement.getValue();
			if (value != null) {

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        // The value is narrowed to float before counting fraction digits, so
                        // formatting reflects float precision.
                        float splitterDivisor = (float) value.getDecimalValue();
                        String numberStr = String.valueOf(splitterDivisor);
                        int decimalPlaces = NumberUtils.getFractionDigits(splitterDivisor);
                        if (decimalPlaces > 0) {
                            // Mutates the shared decimalFormat so no trailing zeros are forced;
                            // AmountFormatter gets the counted fraction digits.
                            decimalFormat.setMinimumFractionDigits(0);
                            AmountFormatter format = new AmountFormatter(decimalFormat, decimalPlaces);
                            et.setText(NumberUtils.formatNumberText(format.format(numberStr, splitterDivisor)));
                        } else {
                            // A value with no fraction digits is formatted as an int.
                            et.setText(NumberUtils.formatNumberText(integerFormat.format((int) splitterDivisor)));
                        }
                    } else {
                        et.setText(NumberUtils.formatNumberText(String.valueOf(requirement.getValue().getNumberValue())));
                    }
                } else {
                    long value1 = value.getNumberValue();
                    // Grouping is added here only when the locale separator is not in use; in that
                    // mode setNumberFilters attached a DecimalTextWatcher to the field.
                    if (ThemeUtils.isLocaleSeparatorUsed()) {
                        et.setText(NumberUtils.formatNumberText(String.valueOf(value1)));
                    } else {
                        et.setText(NumberUtils.applyGrouping(NumberUtils.formatNumberText(String.valueOf(value1))));
                    }
                }
            }
		}

        private void writeNumberValue(Requirement requirement, EditText et, String decimalSeparator) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.isDecimalValue()) {
                        String numberStr = String.valueOf((float) value.getDecimalValue());

                        // The float string is used as is when it already uses the locale separator
                        // or the separator is ".".
                        if(TextUtils.isEmpty(numberStr) || numberStr.contains(decimalSeparator) || decimalSeparator.equalsIgnoreCase(".")) {
                            et.setText(NumberUtils.formatNumberText(numberStr));
                        } else {
                            // Example: separator ",", value 2.5, fraction length 2: "2.5" becomes
                            // "2,5", the fraction "5" has length 1, so one "0" is appended to give
                            // "2,50".
                            numberStr = numberStr.replaceAll("[.]", decimalSeparator);
                            int decimalIndex = numberStr.indexOf(decimalSeparator);
                            String substring = numberStr.substring(decimalIndex + 1 );
                            int fractionLength = substring.length();
                            int neededFractionLength = value.getTypeNumFracLen();
                            if(fractionLength < value.getTypeNumFracLen()) {
                                int nullFactionAvailableLength = neededFractionLength - fractionLength;
                                numberStr = numberStr + SpanUtils.repeat("0", nullFactionAvailableLength);
                            }
                            et.setText(NumberUtils.formatNumberText(numberStr));
                        }
                    } else {
                        long value1 = value.getNumberValue();
                        if (ThemeUtils.isLocaleSeparatorUsed()) {
                            et.setText(NumberUtils.formatNumberText(String.valueOf(value1)));
                        } else {
                            et.setText(NumberUtils.applyGrouping(NumberUtils.formatNumberText(String.valueOf(value1))));
                        }
                    }
                }
        }

		/**
		 * Example: "1 234,5" becomes "1234.5", and "12," becomes "12." and then "12".
		 */
		private String normalizeNumberText(Editable s) {
			String normalized = s.toString().trim().replaceAll("[\\s]", "")
					.replaceAll("[,]", ".");
			// A trailing "." is dropped only when something precedes it, so a lone "." is returned
			// unchanged.
			if (((normalized.length() > 1) && (normalized.endsWith("."))) || normalized.endsWith(",")) {
				normalized = normalized.substring(0, normalized.length() - 1);
			}
			return normalized;
		}

		private void bindString(Requirement requirement, TextView nameView, EditText et, int i) {
			// Only STR rows have textField, so other types fall through here.
			if ((requirement != null) && (requirement.getValue() != null) && (et != null)) {

				nameView.setTextColor(getTextColor(requirement));
				nameView.setTypeface(getTypefaceFor(requirement));

				String value = requirement.getValue().getStringValue();

				// An empty value leaves the field's text as it is.
				if (!TextUtils.isEmpty(value)) {
					et.setText(value);
				}

				// Attached after setText, so the initial text is not written back into the list.
				watchTextInput(requirement, et, i);
				et.setEnabled(mode == ViewMode.PARAMS);
				// Installed after the text is set, so the maximum length applies to later edits.
				et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen()) });

				// Read-only rows lose right margin and padding.
				if (checkStatusOrHistory()) {
					clearRightMargin(et);
					clearRightPadding(et);
				}
			}
		}

		private void watchTextInput(Requirement requirement, EditText et, int i) {
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Stores the trimmed text on every change, keeping the list entry in step with
					// the field.
					if (requirements != null) {
						String value = s.toString().trim();
                        requirement.getValue().setCurrentValue(value);
						requirements.set(i, requirement);
					}
					
					// The restyle check runs even when the list is null.
					if (nameView.getCurrentTextColor() != getTextColor(requirement)) {
						nameView.setTextColor(getTextColor(requirement));
						nameView.setTypeface(getTypefaceFor(requirement));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		private void bindBoolean(Requirement requirement, int i) {
			if (checkBox != null) {
				// Both the value and its current value must be non-null for an icon and a click
				// handler.
				if ((requirement.getValue() != null)&& (requirement.getValue().getCurrentValue() != null)) {
					updateCheckIcon(requirement);
					bindCheckClick(requirement, i);
				} else {
					// INVISIBLE keeps the checkbox's layout space so the row keeps its size.
					checkBox.setVisibility(View.INVISIBLE);
				}
			}
		}

		private void bindCheckClick(Requirement requirement, int i) {
			// Toggling is possible only in PARAMS mode.
			if (mode == ViewMode.PARAMS) {
				checkBox.setOnClickListener(v -> toggleCheck(requirement, i, v));
			}
		}

		private void toggleCheck(Requirement requirement, int i, View v) {
            // Flips the stored boolean first; the icon and colors below follow the new value.
            requirement.getValue()
					.setCurrentValue(!requirement.getValue().getBooleanValue());

			if (requirements != null) {
				requirements.set(i, requirement);
			}
			
			Drawable drawableChecked;
			Drawable drawableUnchecked;

            if (requirement.getValue().getBooleanValue()) {
				drawableChecked = getCheckedIcon();
				checkBox.setImageDrawable(drawableChecked);
			} else {
				// The unchecked icon is always tinted with the accent color.
				drawableUnchecked = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked,  R.color.accent);
				checkBox.setImageDrawable(drawableUnchecked);
			}
			
			if (nameView.getCurrentTextColor() != getTextColor(requirement)) {
				nameView.setTextColor(getTextColor(requirement));
				nameView.setTypeface(getTypefaceFor(requirement));
			}
		}

		private void updateCheckIcon(Requirement requirement) {
			Drawable drawableChecked;
			Drawable drawableUnchecked;

            if (requirement.getValue().getBooleanValue()) {
				drawableChecked = getCheckedIcon();
				checkBox.setImageDrawable(drawableChecked);
			} else {
				drawableUnchecked = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
				checkBox.setImageDrawable(drawableUnchecked);
			}
		}

		private Drawable getCheckedIcon() {
			Drawable drawableChecked;
			// In PARAMS mode the checked icon keeps its own colors; in read-only modes it is
			// tinted with the disabled accent color.
			if (mode == ViewMode.PARAMS) {
				drawableChecked = BitmapUtils.getDrawable(context, R.drawable.ic_checkbox_checked);
			} else {
				drawableChecked = BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
			}
			return drawableChecked;
		}

		/**
		 * Shared by NUM_LIST and ENUM rows; valueView and arrowView are set for both.
		 */
		private void bindNumList(Requirement requirement) {
			if (requirement != null) {

				if (requirement.getValue() == null) {
					return;
				}

				valueView.setTextColor(getTextColor(requirement));
				valueView.setTypeface(getTypefaceFor(requirement));

				Requirement.Value value = requirement.getValue();

				if (value != null) {
					Requirement.ValueType vt = value.getValueType();

					if (vt == Requirement.ValueType.NUM_LIST) {
						// Whole amounts go through integerFormat, e.g. 3.0 shows "3"; amounts with
						// a fraction use AmountFormatter with the fraction digits counted from the
						// float value.
						double amount = value.getDecimalValue();
						int intAmount = (int) amount;
						double remainder = amount - intAmount;

						if (remainder == 0) {

							valueView.setText(integerFormat.format(intAmount));

						} else {

							String amountStr = String.valueOf(amount);

							if (!TextUtils.isEmpty(amountStr)) {
								int decimals = NumberUtils.getFractionDigits((float) amount);
								AmountFormatter format = new AmountFormatter(decimalFormat, decimals);
								valueView.setText(format.format(amountStr, amount));
							}

						}

					} else if (vt == Requirement.ValueType.ENUM) {

						String strValue = value.getStringValue();

						if (TextUtils.isEmpty(strValue)) {
							// An empty enum value shows an em dash.
							strValue = "\u2014";
						}

						valueView.setText(strValue);
					}

					// The arrow appears only on editable rows.
					if (mode == ViewMode.PARAMS) {
						arrowView.setVisibility(View.VISIBLE);
					} else {
						arrowView.setVisibility(View.GONE);
					}
				}

				if (checkStatusOrHistory()) {
					clearRightMargin(valueView);
					clearRightPadding(valueView);
				}

			}
		}

		private void bindDate(Requirement requirement) {
			if (requirement != null) {

				if (requirement.getValue() == null) {
					return;
				}

				// Color goes to the value text, while the typeface, when non-null, goes to the
				// name.
				int textColor = getTextColor(requirement);
				Typeface typeFace = getTypefaceFor(requirement);

				valueView.setTextColor(textColor);

				if (typeFace != null) {
					nameView.setTypeface(typeFace);
				}

				Requirement.Value value = requirement.getValue();
				DateFormatter dateFormatter = DateFormatter.getInstance();

				if (value != null) {
					Requirement.ValueType vt = value.getValueType();

					if (vt == Requirement.ValueType.DATE) {

						long timestamp = value.getNumberValue();

						// A zero or negative timestamp shows an em dash instead of a date.
						if (timestamp > 0) {
							Date date = new Date(timestamp);
							String dateString = dateFormatter.format(date,"dd.MM.yyyy");
							valueView.setText(dateString);
						} else {
							valueView.setText("\u2014");
						}

					} else if (vt == Requirement.ValueType.DATE_TIME) {
						long timestamp = value.getNumberValue();

						if (timestamp > 0) {
							Date date = new Date(timestamp);

							// The value decides whether seconds are shown.
							if (value.isUseSecondsForDateTime()) {
								String dateTimeString = dateFormatter.format(date, "dd.MM.yyyy HH:mm:ss");
								valueView.setText(dateTimeString);
							} else {
								String dateTimeString = dateFormatter.format(date, "dd.MM.yyyy HH:mm");
								valueView.setText(dateTimeString);
							}
						} else {
							valueView.setText("\u2014");
						}
					}

					if (mode == ViewMode.PARAMS) {
						arrowView.setVisibility(View.VISIBLE);
					} else {
						arrowView.setVisibility(View.GONE);
					}
				}

				if (checkStatusOrHistory()) {
					clearRightMargin(valueView);
					clearRightPadding(valueView);
				}
			}
		}

		private void bindStepButton(View button, final EditText et,
				final StepDirection sign, final Requirement requirement,
				final String decimalSeparator) {
			// Without every argument and a non-null value the button gets no click handler.
			if ((button != null) && (et != null) && (sign != null)
					&& (requirement != null) && (requirement.getValue() != null)) {

				button.setOnClickListener(v -> stepValue(requirement, sign, et, decimalSeparator, v));
			}
		}

		// Обрезает текст до заданного числа строк с многоточием
		private void limitLines(TextView textView, int lines) {

			// The line count is known only after layout, so trimming waits for the next global
			// layout pass.
			textView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removed first so the setText and setLines below do not re-run this
							// listener.
							textView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
							if (textView.getLineCount() > lines) {
								// Example: with a limit of 2 and the second line ending at offset
								// 40, the text is cut to offset 38, trimmed, and given an
								// ellipsis.
								int lineEndIndex = textView.getLayout()
										.getLineEnd(lines - 1);
								String text = textView.getText()
										.subSequence(0, lineEndIndex - lines)
										.toString().trim() + "\u2026";
								textView.setText(text);
								textView.setLines(lines);
							} else {
								// Short names keep their actual line count.
								textView.setLines(textView.getLineCount());
							}
						}
					});
		}

		/**
		 * Missing values and null requirements use the dim history color; present values use the
		 * title color.
		 */
		private int getTextColor(Requirement requirement) {
			if (requirement != null) {

				if (checkMissingValue(requirement)) {
					return ContextCompat.getColor(context, R.color.order_history_text_color);
				}

				return ContextCompat.getColor(context, R.color.toolbar_title_text_color);

			}

			return ContextCompat.getColor(context, R.color.order_history_text_color);
		}

	}

	/**
	 * END gravity right-aligns numbers in read-only rows.
	 */
	private void alignRight(EditText et) {
		if (et != null) {
			et.setGravity(Gravity.END);
		}
	}

	private void clearRightMargin(View v) {
		if (v != null) {
			// Requires MarginLayoutParams; other layout params types throw ClassCastException.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			params.rightMargin = 0;
			v.setLayoutParams(params);
			v.requestLayout();
		}
	}

	private void clearRightPadding(View v) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// Only TextViews (including EditTexts) are changed; other views are skipped.
			tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), 0, tv.getPaddingBottom());
		}
	}

	/**
	 * Light typeface marks missing values and null requirements, regular marks present ones.
	 */
	private Typeface getTypefaceFor(Requirement requirement) {
		if (requirement != null) {
			if (checkMissingValue(requirement)) {
				return WorkTypeAdapter.lightTypeface;
			}
			return WorkTypeAdapter.regularTypeface;
		}
		return WorkTypeAdapter.lightTypeface;
	}

	// В режиме PARAMS: флажок не отмечен или строковое значение пустое
	private boolean checkMissingValue(Requirement requirement) {
		// The value must be non-null; a null string on STR, DATE or DATE_TIME does not count as
		// missing, and outside PARAMS nothing is missing.
		if (requirement != null) {
			Requirement.Value value = requirement.getValue();
			Requirement.ValueType vt = value.getValueType();
			if (mode == ViewMode.PARAMS) {
				if (((vt == Requirement.ValueType.BOOL) && (!value.getBooleanValue()))
						|| (((vt == Requirement.ValueType.STR)
								|| (vt == Requirement.ValueType.DATE)
								|| (vt == Requirement.ValueType.DATE_TIME)) && value.getStringValue() != null
								&& (value.getStringValue().isEmpty()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Modes that show values read-only and trim right-side spacing.
	 */
	private boolean checkStatusOrHistory() {
		return (mode == ViewMode.STATUS || mode == ViewMode.HISTORY);
	}
}
