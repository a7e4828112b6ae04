/*
 * Shows visit statistics handed in at construction: the title goes to the superclass and is read
 * back through the inherited title field. applyTo puts the total into the strTotalVisits template
 * and writes the other four counts as plain numbers.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;

public class MinistryStatisticsCard extends RecyclableCard {

    /**
     * nTotal is the only count passed through a format string; the others are shown with
     * String.valueOf.
     */
    private final int nTotal;
    private final int nRV;
    private final int nStudies;
    private final int nMagRoute;
    private final int nBookmarked;

    /**
     * Set in getView or getCardContent; applyTo needs it for the total-visits template.
     */
    Context context;

    /**
     * The counts are stored unchanged, so a count of 0 appears as "0" and a negative count appears
     * with its sign.
     */
    public MinistryStatisticsCard(String title, int nTotal, int nRV, int nStudies, int nMagRoute, int nBookmarked) {
        super(title);

        this.nTotal = nTotal;
        this.nRV = nRV;
        this.nStudies = nStudies;
        this.nMagRoute = nMagRoute;
        this.nBookmarked = nBookmarked;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_ministrystatistics;
    }

    @Override
    protected void applyTo(View convertView) {
        ((TextView) convertView.findViewById(R.id.title)).setText(title);

        ((TextView) convertView.findViewById(R.id.visits)).setText(String.format(context.getString(R.string.strTotalVisits), nTotal));
        ((TextView) convertView.findViewById(R.id.txtRV)).setText(String.valueOf(nRV));
        ((TextView) convertView.findViewById(R.id.txtStudy)).setText(String.valueOf(nStudies));
        ((TextView) convertView.findViewById(R.id.txtMagroute)).setText(String.valueOf(nMagRoute));
        ((TextView) convertView.findViewById(R.id.txtBookmark)).setText(String.valueOf(nBookmarked));
    }

    @Override
    public View getCardContent(Context context) {
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }
}
