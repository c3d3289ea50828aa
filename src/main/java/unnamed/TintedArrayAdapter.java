/*
 * Supplies the rows for a ThemedTextView's dropdown and highlights the row whose text equals the
 * owner's current text. updateColors derives two color lists from the owner's text colors and tint
 * color: a ripple color for the pressed state and a background tint for the selected and hovered
 * states. getView then gives the matching row a tint-colored background, wrapped in a ripple when
 * ripple colors exist, and clears the background on every other row. updateColors runs once in the
 * constructor and must run again when the owner's colors change, because getView only reads the
 * cached lists.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class TintedArrayAdapter extends ArrayAdapter {
    public ColorStateList rippleColors;
    public ColorStateList tintList;
    public final ThemedTextView owner;

    public TintedArrayAdapter(ThemedTextView owner, Context context, int resource, String[] texts) {
        super(context, resource, texts);
        this.owner = owner;
        this.updateColors();
    }

    /**
     * Both lists depend on owner.textColors being non-null, so whenever rippleColors is null,
     * tintList is null too.
     */
    public final void updateColors() {
        ColorStateList textColors = this.owner.textColors;
        ColorStateList tint = null;
        ColorStateList ripple;
        if (textColors != null) {
            // Ripple shows the pressed text color, nothing otherwise
            int[][] stateSet = new int[2][];
            int[] colors = new int[2];
            int[] pressedState = {android.R.attr.state_pressed};
            colors[0] = textColors.getColorForState(pressedState, 0);
            colors[1] = 0;
            stateSet[0] = pressedState;
            stateSet[1] = new int[0];
            ripple = new ColorStateList(stateSet, colors);
        } else {
            ripple = null;
        }

        this.rippleColors = ripple;
        if (this.owner.tintColor != 0 && this.owner.textColors != null) {
            // Selected and hovered rows blend the text color over the tint color
            int[][] stateSet = new int[3][];
            int[] colors = new int[3];
            int[] hoveredState = {android.R.attr.state_hovered, -android.R.attr.state_pressed};
            int[] selectedState = {android.R.attr.state_selected, -android.R.attr.state_pressed};
            int selectedColor = this.owner.textColors.getColorForState(selectedState, 0);
            int hoveredColor = this.owner.textColors.getColorForState(hoveredState, 0);
            colors[0] = ColorMath.composite(selectedColor, this.owner.tintColor);
            colors[1] = ColorMath.composite(hoveredColor, this.owner.tintColor);
            colors[2] = this.owner.tintColor;
            stateSet[0] = selectedState;
            stateSet[1] = hoveredState;
            stateSet[2] = new int[0];
            tint = new ColorStateList(stateSet, colors);
        }

        this.tintList = tint;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String currentText = this.owner.getText().toString();
            Drawable background;
            // A tintColor of 0 turns the highlight off for every row.
            if (currentText.contentEquals(textView.getText()) && this.owner.tintColor != 0) {
                ColorDrawable colorDrawable = new ColorDrawable(this.owner.tintColor);
                if (this.rippleColors != null) {
                    DrawableTinting.setTintList(colorDrawable, this.tintList);
                    background = new RippleDrawable(this.rippleColors, colorDrawable, (Drawable) null);
                } else {
                    background = colorDrawable;
                }
            } else {
                // Views come back recycled through convertView, so the background is cleared here,
                // otherwise a row could keep a highlight from an earlier position.
                background = null;
            }

            textView.setBackground(background);
        }

        return view;
    }
}
