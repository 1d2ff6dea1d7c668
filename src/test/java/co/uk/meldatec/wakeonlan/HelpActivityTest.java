/*
 * Checks the help screen's card list: how many cards it has, that the first card's button opens
 * the store listing, and that the second card's button opens a chooser around an email to the
 * developer. card builds and binds a holder for one position straight from the adapter, so no
 * layout pass is needed to reach a card.
 */
package co.uk.meldatec.wakeonlan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void cardsAreShownAndTheirButtonsStartTheirIntents() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView cards = (RecyclerView) help.findViewById(R.id.cardList);
        RecyclerView.Adapter adapter = cards.getAdapter();
        // The list holds 18 cards; adding or removing one changes this count.
        assertEquals(18, adapter.getItemCount());

        RecyclerView.ViewHolder rate = card(cards, 0);
        assertEquals("Rate this app", ((TextView) rate.itemView.findViewById(R.id.help_item_title)).getText().toString());
        rate.itemView.findViewById(R.id.help_item_action_layout).performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=co.uk.meldatec.wakeonlan", link.getDataString());

        card(cards, 1).itemView.findViewById(R.id.help_item_action_layout).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        // The chooser wraps the mail intent in EXTRA_INTENT, so the send action and recipient are
        // read from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@developer-site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * The raw adapter type makes bindViewHolder an unchecked call. Each call makes a new holder,
     * so the card's views are not shared with the on-screen list.
     */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder card(RecyclerView cards, int position) {
        RecyclerView.Adapter adapter = cards.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }
}
