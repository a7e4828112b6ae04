/*
 * Shows a congratulation text for a reached goal next to a randomly chosen image. The constructor
 * stores a new ServiceSession built from the given one, and applyTo reads its counts when binding.
 * A goal code picks the message: two codes give fixed texts, the rest format a count with a
 * singular or plural noun into the reachedGoal template. The image resource ID is kept in a static
 * field, so it is drawn once and then shared by every instance.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavo.cardsui.objects.RecyclableCard;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;

import java.util.Random;

public class CongratulationsCard extends RecyclableCard {
    /**
     * Codes: 0 and 1 fixed messages, 2 books, 3 brochures, 4 magazines, 5 return visits, 6 video
     * showings, 7 hours, 8 placements; any other value leaves the text view untouched.
     */
    final int goal;
    /**
     * -1 means no image chosen yet; once set, every later CongratulationsCard shows the same
     * drawable for as long as the class stays loaded.
     */
    static int miLastID = -1;

    Context context;
    ServiceSession session;

    public CongratulationsCard(int goal, ServiceSession session) {
        this.goal = goal;
        this.session = new ServiceSession(session);
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_congratulations;
    }

    @Override
    protected void applyTo(View convertView) {
        ImageView image = (ImageView) convertView.findViewById(R.id.imageCongrat);
        TextView text = ((TextView) convertView.findViewById(R.id.textCongrat));

        if (goal == 0)
            text.setText(context.getText(R.string.strCongratulationsPj));
        else if (goal == 1)
            text.setText(context.getText(R.string.strCongratulationsAux));
        else if (goal == 2) {
            String sBooks;
            // The plural noun is used only for counts above 1, so 0 and 1 both get the singular: 3
            // books gives "3 " plus strBooksSmall, 1 gives "1 " plus strBookSmall.
            if (session.getBooks() > 1)
                sBooks = String.format("%d %s", session.getBooks(), context.getText(R.string.strBooksSmall));
            else
                sBooks = String.format("%d %s", session.getBooks(), context.getText(R.string.strBookSmall));
            // reachedGoal is a format template that receives the count phrase as its only
            // argument; the same template serves goals 2 to 8.
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sBooks));
        } else if (goal == 3) {
            String sBrochures;
            if (session.getBrochures() > 1)
                sBrochures = String.format("%d %s", session.getBrochures(), context.getText(R.string.strBroschuresSmall));
            else
                sBrochures = String.format("%d %s", session.getBrochures(), context.getText(R.string.strBroschureSmall));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sBrochures));
        } else if (goal == 4) {
            String sMagazines;
            if (session.getMagazines() > 1)
                sMagazines = String.format("%d %s", session.getMagazines(), context.getText(R.string.strMagazinesSmall));
            else
                sMagazines = String.format("%d %s", session.getMagazines(), context.getText(R.string.strMagazineSmall));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sMagazines));
        } else if (goal == 5) {
            String sRV;
            if (session.getRetVisits() > 1)
                sRV = String.format("%d %s", session.getRetVisits(), context.getText(R.string.strReturnVisitsSmall));
            else
                sRV = String.format("%d %s", session.getRetVisits(), context.getText(R.string.strReturnVisitSmall));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sRV));
        } else if (goal == 6) {
            String sVideo;
            if (session.getVideoShowings() > 1)
                sVideo = String.format("%d %s", session.getVideoShowings(), context.getText(R.string.videoShowings));
            else
                sVideo = String.format("%d %s", session.getVideoShowings(), context.getText(R.string.videoShowingSingle));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sVideo));
        } else if (goal == 7) {
            String sHours;
            // Hours are compared as a double against 1.0 and rendered by Time.timeToString; both
            // branches end in strHoursSmall, so 0.5 and 2.0 hours take the same noun.
            if (session.getHours().toDouble() > 1.0)
                sHours = String.format("%s %s", Time.timeToString(session.getHours(), true, true), context.getText(R.string.strHoursSmall));
            else
                sHours = String.format("%s %s", Time.timeToString(session.getHours(), true, true), context.getText(R.string.strHoursSmall));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sHours));
        } else if (goal == 8) {
            String sPlacements;
            if (session.getPlacements() > 1)
                sPlacements = String.format("%d %s", session.getPlacements(), context.getText(R.string.publications));
            else
                sPlacements = String.format("%d %s", session.getPlacements(), context.getText(R.string.publicationSingle));
            text.setText(String.format(context.getText(R.string.reachedGoal).toString(), sPlacements));
        }

        // A new Random is made on each bind but is only used when no image has been chosen yet.
        Random rand = new Random();
        if (miLastID == -1) {
            // nextInt(8) returns 0 to 7 and every value has a case below, so this initial value is
            // always replaced.
            miLastID = R.drawable.thumb_up;

            switch (rand.nextInt(8)) {
                case 0:
                    miLastID = R.drawable.thumb_up;
                    break;

                case 1:
                    miLastID = R.drawable.party;
                    break;

                case 2:
                    miLastID = R.drawable.clapping;
                    break;

                case 3:
                    miLastID = R.drawable.perfect;
                    break;

                case 4:
                    miLastID = R.drawable.congrat_heart;
                    break;

                case 5:
                    miLastID = R.drawable.congrat_like;
                    break;

                case 6:
                    miLastID = R.drawable.congrat_smile;
                    break;

                case 7:
                    miLastID = R.drawable.congrat_smile2;
                    break;
            }
        }

        // Set on every bind, so a recycled view also gets the image chosen earlier.
        image.setImageResource(miLastID);
    }

    @Override
    public View getCardContent(Context context) {
        // applyTo reads strings through this Context, so it must be set before binding.
        this.context = context;
        return super.getCardContent(context);
    }

    @Override
    public View getView(Context context) {
        this.context = context;
        return super.getView(context);
    }
}
