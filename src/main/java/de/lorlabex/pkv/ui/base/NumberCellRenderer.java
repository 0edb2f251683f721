/*
 * Renders each table cell as a newly created formatted text field. Numbers are right-aligned in
 * the default locale with exactly fracDigits fraction digits and at least intDigits integer
 * digits; any other value is set without that formatter.
 */
package de.lorlabex.pkv.ui.base;

import java.awt.Component;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberCellRenderer extends DefaultTableCellRenderer {
	
	
	final private int fracDigits;
	final private int intDigits;

	private static final long serialVersionUID = 1L;
	
	public NumberCellRenderer(int intDigits, int fracDigits) {
			super();
			this.intDigits = intDigits;
			this.fracDigits = fracDigits;
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		// A new field on every call, so the renderer's own label is never returned and isSelected
		// and hasFocus have no effect.
		JFormattedTextField editor = new JFormattedTextField();
        if (value instanceof Number) {
		        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
		        numberFormat.setMaximumFractionDigits(this.fracDigits);
		        numberFormat.setMinimumFractionDigits(this.fracDigits);
		        // Example: intDigits 1 and fracDigits 2 show 5 as 5.00 in an English locale and as
		        // 5,00 in a German one.
		        numberFormat.setMinimumIntegerDigits(this.intDigits);
		        editor.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(numberFormat)));
		        
		        editor.setHorizontalAlignment(JFormattedTextField.RIGHT);
        }

        editor.setValue(value);
        return editor;
	}
	

}
