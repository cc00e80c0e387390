package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * Builds a provider's card: the name, then the title or specialty, the department, and a primary-care mark.
 */
public class ProviderCardBuilder {
    private final Context context;
    private final Provider provider;

    /**
     * @param showActions, showPcpBadgeOnly how the springboard would decorate the card; a plain card has neither
     */
    public ProviderCardBuilder(Context context, Provider provider, boolean showActions, boolean showPcpBadgeOnly) {
        this.context = context;
        this.provider = provider;
    }

    public View build() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        addLine(card, provider.getDisplayName());
        // A non-null title hides the specialty even when the title is empty; addLine then skips
        // that row.
        addLine(card, provider.getTitle() != null ? provider.getTitle() : provider.getSpecialty());
        addLine(card, provider.getDepartment());
        if (provider.isPcp()) {
            // The primary-care mark is always the last row.
            addLine(card, context.getString(R.string.wp_provider_card_pcp));
        }
        return card;
    }

    private void addLine(LinearLayout card, String text) {
        // Null or empty text adds no row, so the card never has blank lines.
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView line = new TextView(context);
        line.setText(text);
        card.addView(line);
    }
}
