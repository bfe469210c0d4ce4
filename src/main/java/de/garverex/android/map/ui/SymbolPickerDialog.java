/*
 * Lets the user choose the shape, colour and size of note symbols and stores the result in the
 * default SharedPreferences and on the shared ObrovexLayer. The current values are read from
 * preferences when the dialog is built. Four SymbolView tiles act as a one-of-four choice through
 * onClick and onTouch. The colour spinner recolours the tiles through onItemSelected, and the seek
 * bar holds the size offset by 3. Nothing is written until the positive button is pressed, so
 * cancelling leaves preferences and the layer unchanged.
 */
package de.garverex.android.map.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.render.ObrovexLayer;
import app.render.ScaleUtils;

import de.garverex.android.map.geonotes.SymbolView;

import de.garverex.android.contentprovider.SpatialContentProvider;

public class SymbolPickerDialog extends DialogFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener {
	/**
	 * Indexes 0 to 3 pair with the triangle, flag, circle and square tiles; filled in
	 * onCreateDialog, so selectSymbol and the click handlers depend on it running first.
	 */
	private String[] symbolNames;	
	private SymbolView triangleView;
	private SymbolView flagView;
	private SymbolView circleView;
	private SymbolView squareView;

	private static int orangeColor = Color.parseColor("#FFA500");
	private static int greenColor = Color.parseColor("#008000");
	
	/**
	 * Writes the preference so later dialogs start from it, and updates the layer so the change
	 * applies at once.
	 */
	private void persistSymbol(SharedPreferences sp, ObrovexLayer noteLayer, String symbol) {
		sp.edit().putString("de.garverex.obrovex.symbol", symbol).apply();
		noteLayer.setSymbolName(symbol);
	}

	/**
	 * A stored name that matches none of the four leaves every tile unselected; the positive
	 * button then falls back to "flag".
	 */
	private void selectSymbol(String symbolName) {
		triangleView.setSelected(false);
		flagView.setSelected(false);
		circleView.setSelected(false);
		squareView.setSelected(false);
		
		if (symbolNames[0].equals(symbolName)) {
			triangleView.setSelected(true);
		} else if (symbolNames[1].equals(symbolName)) {
			flagView.setSelected(true);
		} else if (symbolNames[2].equals(symbolName)) {
			circleView.setSelected(true);
		} else if (symbolNames[3].equals(symbolName)) {
			squareView.setSelected(true);
		}		
	}

	@Override
    public void onClick(View v) {
        // Gives radio-button behaviour: only the tile passed in ends up selected, and invalidate
        // redraws each tile with its new state.
        triangleView.setSelected(v == triangleView);
        flagView.setSelected(v == flagView);
        circleView.setSelected(v == circleView);
        squareView.setSelected(v == squareView);
        triangleView.invalidate();
        flagView.invalidate();
        circleView.invalidate();
        squareView.invalidate();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		ScaleUtils.loadDensity(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View content = inflater.inflate(2131492973, null);
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);

		// The order here must match the view lookups and setSymbol calls below, since tiles are
		// tied to names only by index.
		symbolNames = new String[]{"triangle", "flag", "circle", "square"};
		triangleView = (SymbolView) content.findViewById(2131296721);
		flagView = (SymbolView) content.findViewById(2131296722);
		circleView = (SymbolView) content.findViewById(2131296723);
		squareView = (SymbolView) content.findViewById(2131296724);
		triangleView.setOnClickListener(this);
		flagView.setOnClickListener(this);
		circleView.setOnClickListener(this);
		squareView.setOnClickListener(this);
		triangleView.setOnTouchListener(this);
		flagView.setOnTouchListener(this);
		circleView.setOnTouchListener(this);
		squareView.setOnTouchListener(this);
		triangleView.setSymbol(symbolNames[0]);
		flagView.setSymbol(symbolNames[1]);
		circleView.setSymbol(symbolNames[2]);
		squareView.setSymbol(symbolNames[3]);
		
		// With no stored symbol the dialog opens with the flag selected.
		final String symbolName = sp.getString("de.garverex.obrovex.symbol",
				"flag");		
		selectSymbol(symbolName);
				
		final Spinner colorSpinner = (Spinner) content
				.findViewById(2131296717);
		
		// The palette shown in the spinner; a stored colour outside this list cannot be selected
		// as such.
		final Integer[] colorValues = new Integer[]{Color.RED, orangeColor, Color.YELLOW, 
			Color.GREEN, greenColor, Color.CYAN, Color.BLUE, SpatialContentProvider.symbolColor, Color.LTGRAY, Color.BLACK};
		ArrayAdapter<Integer> colorAdapter = new ColorSpinnerAdapter(activity,
				2131493077, colorValues);
		colorAdapter.setDropDownViewResource(2131493077);
		colorSpinner.setAdapter(colorAdapter);
		
		final int colorValue = sp.getInt("de.garverex.obrovex.symcolor",
				Color.RED);
		// Finds the spinner position of the stored colour; for example a stored Color.CYAN gives
		// idx 5. The Integer is unboxed, so values are compared, and an unmatched colour leaves
		// idx at 0 (red).
		int idx = 0;
		for (int i=0; i<colorSpinner.getCount(); i++) {
			if (colorValue == (Integer)colorSpinner.getItemAtPosition(i)) {				
				idx = i;
				break;
			}
		}
		
		colorSpinner.setSelection(idx);
		// Uses the stored value itself, so the background shows it even when the palette fallback
		// selected red.
		colorSpinner.setBackgroundColor(colorValue);
		colorSpinner.setOnItemSelectedListener(this);
		
		final SeekBar sizeSeekBar = content.findViewById(2131296720);
		int sizeValue = sp.getInt("de.garverex.obrovex.symsize",
				7);		
		// Progress stores size minus 3: the default size 7 becomes progress 4, and the positive
		// button adds 3 back.
		sizeSeekBar.setProgress(sizeValue - 3);
		
		builder.setView(content)
				.setNegativeButton(2131886392, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SymbolPickerDialog.this.getDialog()
								.cancel();
					}
				})
				.setPositiveButton(2131886080,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								ObrovexLayer noteLayer = ObrovexLayer.getInstance(activity);		
								
								// Tiles are checked in a fixed order, and "flag" is stored when
								// none is selected, matching the default read above.
								if (triangleView.isSelected()) {
									persistSymbol(sp, noteLayer, symbolNames[0]);
								} else if (flagView.isSelected()) {
									persistSymbol(sp, noteLayer, symbolNames[1]);
								} else if (circleView.isSelected()) {
									persistSymbol(sp, noteLayer, symbolNames[2]);
								} else if (squareView.isSelected()) {
									persistSymbol(sp, noteLayer, symbolNames[3]);
								} else {
									persistSymbol(sp, noteLayer, "flag");
								}
								
								int sizeValue = sizeSeekBar.getProgress() + 3;
								sp.edit().putInt("de.garverex.obrovex.symsize",
										sizeValue).apply();
								noteLayer.setSymbolSize(sizeValue);
								
								Integer colorValue = (Integer) colorSpinner
										.getSelectedItem();
								// getSelectedItem returns null when the spinner has no selection;
								// red is used then, the same as the read default.
								if (colorValue == null) {
									colorValue = Color.RED;
								}
								
								sp.edit().putInt("de.garverex.obrovex.symcolor",
										colorValue).apply();
								noteLayer.setColor(colorValue);
								// Sets result code 24 on the host activity, which is delivered to
								// its caller when the activity finishes.
								SymbolPickerDialog.this.getActivity()
										.setResult(24);
							}

						});

		AlertDialog dialog = builder.create();
		dialog.setTitle(activity.getString(2131886884) + " "
				+ activity.getString(2131886628));
		return dialog;
	}

	/**
	 * Renders each palette entry as a plain colour swatch: the row background is the colour and
	 * the text is cleared.
	 */
	private static class ColorSpinnerAdapter extends ArrayAdapter<Integer> {

		public ColorSpinnerAdapter(Context context, int resource,
				Integer[] objects) {
			super(context, resource, objects);
		}

		/**
		 * A null item paints white. When a parent is given it is painted too, so the closed
		 * spinner is filled with the chosen colour.
		 */
		private void styleItem(View view, int position, ViewGroup parent) {
			Integer colorValue = getItem(position);
			if (colorValue != null) {
				view.setBackgroundColor(colorValue);
				if (parent != null) {
					parent.setBackgroundColor(colorValue);
				}
			} else {
				view.setBackgroundColor(Color.WHITE);
				if (parent != null) {
					parent.setBackgroundColor(Color.WHITE);
				}				
			}
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setText("");
			}			
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);

			// The drop-down list passes no parent, so only each row is tinted and not the whole
			// list container.
			styleItem(view, position, null);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			styleItem(view, position, parent);
			return view;
		}	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only recolours the four tiles; which tile is selected stays unchanged.
		Integer colorValue = (Integer) parent.getItemAtPosition(position);
		triangleView.setColor(colorValue);
		flagView.setColor(colorValue);
		circleView.setColor(colorValue);
		squareView.setColor(colorValue);
		triangleView.invalidate();
		flagView.invalidate();
		circleView.invalidate();
		squareView.invalidate();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event, so the normal click path does not run.
		// onClick is called directly for each event, down, move and up alike.
		onClick(v);
		return true;
	}
	
}
