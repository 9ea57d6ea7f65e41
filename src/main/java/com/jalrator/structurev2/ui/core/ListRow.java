/*
 * Describes one row of a list tab as plain data and paints it into a repeated row document. Tabs
 * call paint once per row with increasing indexes. Each call appends a fresh copy of the document
 * and fills it through container[index] selectors. Appending and binding feed the page's structure
 * hash, so a change in row count or in a row's events forces a full repaint. Label, sub, badge and
 * color changes travel as plain values.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The row description shared by the list-style admin tabs.
 *
 * <p>A row has a label, a sub line, a badge and a color bar, with an optional
 * whole-row select button, an optional tooltip and up to two small action buttons.
 */
public record ListRow(
        @Nonnull String label,
        @Nonnull String sub,
        @Nonnull String badge,
        @Nonnull String color,
        boolean selected,
        @Nullable EventData select,
        @Nullable Message actionA,
        @Nullable EventData eventA,
        @Nullable Message actionB,
        @Nullable EventData eventB,
        @Nullable String tooltip) {

    /** A row with no whole-row select and no action buttons. */
    @Nonnull
    public static ListRow info(@Nonnull String label, @Nonnull String sub,
                               @Nonnull String badge, @Nonnull String color) {
        // Because select is null, paint gives the row StaticRowStyle, binds nothing and hides both
        // action buttons.
        return new ListRow(label, sub, badge, color, false, null, null, null, null, null, null);
    }

    /**
     * Append the row document to {@code container} and paint it as
     * {@code container[index]}.
     */
    public void paint(@Nonnull Paint p, @Nonnull String container, int index, @Nonnull String documentPath) {
        // For container "#AdmList" and index 2, the children are addressed as "#AdmList[2]
        // #Label", "#AdmList[2] #Badge" and so on.
        String row = container + "[" + index + "]";
        p.append(container, documentPath);
        p.text(row + " #Label", label);
        p.text(row + " #Sub", sub);
        p.text(row + " #Badge", badge);
        p.color(row + " #StatusBar", color);

        // Rows without a select event use the static style and get no binding.
        String style = select == null ? "StaticRowStyle"
                : selected ? "SelectedRowStyle" : "NormalRowStyle";
        // The style is a reference into the row document itself, so that document must define all
        // three style names.
        p.set(row + " #SelectButton.Style", Value.ref(documentPath, style));
        if (tooltip != null && !tooltip.isBlank()) {
            p.set(row + " #SelectButton.TooltipText", tooltip);
        }
        if (select != null) {
            p.bind(row + " #SelectButton", select);
        }

        action(p, row + " #ActionA", actionA, eventA);
        action(p, row + " #ActionB", actionB, eventB);
    }

    private static void action(@Nonnull Paint p, @Nonnull String selector,
                               @Nullable Message text, @Nullable EventData event) {
        // An action button is shown and bound only when both its text and its event are present;
        // otherwise it is hidden.
        boolean shown = text != null && event != null;
        p.visible(selector, shown);
        if (shown) {
            p.text(selector, text);
            p.bind(selector, event);
        }
    }
}
