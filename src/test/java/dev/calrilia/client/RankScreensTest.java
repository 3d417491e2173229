/*
 * Drives the rank list and the rank editor inside one game shared by the class. Before each test
 * the server is reset to the same five ranks by sending a RankCfgPacket. The checks read the
 * list's RankData rows, the RankManager map on the host thread, the world's champions-ranks.toml
 * tables and, for the colour picker, pixels of a captured frame.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.network.RankCfgPacket;
import dev.calrilia.testing.Play;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

import top.theillusivec4.champions.common.rank.Rank;
import top.theillusivec4.champions.common.rank.RankManager;

/**
 * The rank pages of the editor as an operator uses them: the rank list (RankListScreen) and one
 * rank (RankEditScreen with its colour picker), saved to the world's champions-ranks.toml.
 */
class RankScreensTest {

    @TempDir
    static Path game;
    private static Host host;
    private static Path ranks;

    @BeforeAll
    static void start() {
        host = Play.start(game);
        ranks = game.resolve("saves/world/serverconfig/champions-ranks.toml");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Each test starts from the same five ranks on the server. */
    @BeforeEach
    void fiveRanks() {
        // Tiers 1 to 5 get weights 50, 25, 13, 8 and 4, so each test starts from these ranks
        // whatever the previous test saved.
        Play.send(new RankCfgPacket(new ArrayList<>(List.of(rank(1, 50, "#FFFF55"), rank(2, 25, "#FFAA00"),
                rank(3, 13, "#FF5555"), rank(4, 8, "#FF55FF"), rank(5, 4, "#55FFFF")))));
    }

    private static RankCfgPacket.RankData rank(int tier, int weight, String colour) {
        // The tier value fills the first three fields; both lists start empty and mutable.
        return new RankCfgPacket.RankData(tier, tier, tier, weight, colour, new ArrayList<>(), new ArrayList<>());
    }

    @Test
    void ranksAreEditedAddedDuplicatedRemovedAndSaved() {
        openRankList();
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        assertEquals(List.of(1, 2, 3, 4, 5), tiers(list));
        Play.clickIndex(list, list::indexAt, 1);
        assertInstanceOf(RankEditScreen.class, Play.screen());

        Play.click(Play.widget(GlassButton.class, "\u25b6")); // tier 2 -> 6, the next free one
        Play.typeInto(slider("Affixes"), "4");
        Play.typeInto(slider("Growth"), "3");
        Play.typeInto(slider("Weight"), "40");
        AbstractWidget card = Play.widget(AbstractWidget.class, "Colour");
        // A strip inset 8 from the card and 22 high is split by Layout.columns; index 3 is the
        // swatch the test expects to give "#4ADE80".
        Layout.Rect green = Layout.columns(new Layout.Rect(card.m_252754_() + 8, card.m_252907_() + 8,
                card.m_5711_() - 16, 22), 6, 8)[3];
        Play.click(green.centerX(), green.centerY());
        assertEquals("#4ADE80", inPane(GlassTextField.class, f -> true).value());

        List<String> chat = Play.clickAndRead("Save");
        assertEquals("Ranks saved.", chat.get(0));
        assertInstanceOf(RankListScreen.class, Play.screen());
        // Tier 2 was moved to 6, so the server no longer holds 2.
        assertEquals(List.of(1, 3, 4, 5, 6), heldTiers());
        Rank six = host.call(() -> RankManager.getRanks().get(6));
        // getDefaultColor returns the int value of the saved hex colour, here 0x4ADE80.
        assertEquals(List.of(4, 3, 40, 0x4ADE80),
                List.of(six.getNumAffixes(), six.getGrowthFactor(), six.getWeight(), six.getDefaultColor()));
        assertEquals("#4ADE80", fileRank(6).get("defaultColor"));

        // Back on the list the edited rank is selected: duplicate it, add one and remove that again.
        list = Play.widget(GlassList.class, l -> true);
        Play.click(Play.widget(GlassButton.class, "Duplicate"));
        Play.click(Play.widget(GlassButton.class, "Add"));
        // The edited rank keeps its list position under its new tier 6. The duplicate takes 7 and
        // the added rank takes 8, the next free tiers, and both are appended at the end.
        assertEquals(List.of(1, 6, 3, 4, 5, 7, 8), tiers(list));
        Play.click(Play.widget(GlassButton.class, "Remove"));
        // Remove needs a second click on the button whose caption now starts with "Remove"; this
        // removes the selected rank 8.
        Play.click(Play.widget(GlassButton.class, b -> Play.caption(b).startsWith("Remove")));
        assertEquals(List.of(1, 6, 3, 4, 5, 7), tiers(list));
        chat = Play.clickAndRead("Save");
        assertEquals("Ranks saved.", chat.get(0));
        assertEquals(List.of(1, 3, 4, 5, 6, 7), heldTiers());
        Rank seven = host.call(() -> RankManager.getRanks().get(7));
        // Rank 7, the duplicate of 6, carries the same values as 6.
        assertEquals(List.of(4, 3, 40, 0x4ADE80),
                List.of(seven.getNumAffixes(), seven.getGrowthFactor(), seven.getWeight(), seven.getDefaultColor()));
    }

    @Test
    void theTierArrowsSkipUsedTiersAndStopAtZeroAndARemoveOrDeleteAsksFirst() {
        openRankList();
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        // Index 2 is tier 3. Up skips the used tiers 4 and 5 to reach 6; down returns to the freed
        // 3, then skips 2 and 1 to stop at 0.
        Play.clickIndex(list, list::indexAt, 2);
        Play.ticks(4);
        GlassButton down = Play.widget(GlassButton.class, "\u25c0");
        GlassButton up = Play.widget(GlassButton.class, "\u25b6");
        Play.click(up);
        assertEquals("Tier 6", subtitle());
        Play.click(down);
        assertEquals("Tier 3", subtitle());
        Play.click(down);
        assertEquals("Tier 0", subtitle());
        assertFalse(down.f_93623_);

        // Delete asks for a second click in its own caption; a tier step takes the question back.
        Play.click(Play.widget(GlassButton.class, "Delete"));
        assertTrue(Play.texts().contains("\u2716 Delete tier 0?"), Play.texts().toString());
        Play.click(up);
        assertTrue(Play.texts().contains("\u2716 Delete"), Play.texts().toString());
        Play.click(Play.widget(GlassButton.class, "Cancel"));

        // Back on the list, with the row selected, Remove asks first too.
        list = Play.widget(GlassList.class, l -> true);
        Play.click(Play.widget(GlassButton.class, "Remove"));
        // The question is shown, and the list stays unchanged until it is answered.
        assertTrue(Play.texts().contains("Remove 3?"), Play.texts().toString());
        assertEquals(List.of(1, 2, 3, 4, 5), tiers(list));

        // Every tier can be deleted, and the emptied list stays empty.
        for (int i = 0; i < 5; i++) {
            Play.clickIndex(list, list::indexAt, 0);
            Play.click(Play.widget(GlassButton.class, "Delete"));
            // Each of the five rounds deletes row 0 with two clicks, then looks the list up again.
            Play.click(Play.widget(GlassButton.class, b -> Play.caption(b).startsWith("Delete")));
            list = Play.widget(GlassList.class, l -> true);
        }
        Play.frame();
        assertEquals(List.of(), tiers(list));
    }

    @Test
    void theColourSquareShowsTheHueTheBarPicksAndAMistypedColourIsSavedWhite() {
        openRankList();
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        Play.clickIndex(list, list::indexAt, 0); // tier 1, #FFFF55
        Play.ticks(4);
        AbstractWidget card = Play.widget(AbstractWidget.class, "Colour");
        // The square runs from white to the colour's pure hue: near its top right it is yellow.
        BufferedImage frame = Play.frame();
        int x = card.m_252754_() + card.m_5711_() - 16;
        int y = card.m_252907_() + 8 + 22 + 4 + 10 + 4 + 2;
        // Frame pixels are read at twice the widget coordinates; x sits 16 in from the card's
        // right edge, near the square's top right.
        Color corner = new Color(frame.getRGB(2 * x, 2 * y));
        assertTrue(corner.getRed() > 200 && corner.getGreen() > 200 && corner.getBlue() < 60, corner.toString());
        // The middle of the hue bar is hue 180; saturation and value stay those of the colour.
        Play.click(card.m_252754_() + 8 + (card.m_5711_() - 16) / 2.0, card.m_252907_() + 8 + 22 + 4 + 5);
        GlassTextField hex = inPane(GlassTextField.class, f -> true);
        assertEquals("#55FFFF", hex.value());

        // Scrolls the pane so the hex field can be clicked.
        Play.scroll(Play.widget(GlassScrollPane.class, p -> true), -5);
        Play.click(hex);
        for (int i = 0; i < 7; i++) {
            // Seven backspaces clear "#55FFFF". "#12ab3" then has only five hex digits, which is
            // the mistyped case that must be saved as white.
            Play.press(GLFW.GLFW_KEY_BACKSPACE);
        }
        Play.type("#12ab3");
        List<String> chat = Play.clickAndRead("Save");
        assertEquals("Ranks saved.", chat.get(0));
        assertEquals("#FFFFFF", fileRank(1).get("defaultColor"));
    }

    // ---- the player's steps ----

    private static void openRankList() {
        Play.open("Ranks");
        assertInstanceOf(RankListScreen.class, Play.screen());
    }

    private static GlassSlider slider(String caption) {
        return inPane(GlassSlider.class, s -> Play.caption(s).startsWith(caption));
    }

    private static <T extends AbstractWidget> T inPane(Class<T> type, Predicate<? super T> match) {
        // Only the scroll pane's widgets are searched; the failure names the wanted type and the
        // open screen.
        return Play.paneWidgets().stream().filter(type::isInstance).map(type::cast).filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("no such " + type.getSimpleName() + " on " + Play.screen()));
    }

    // ---- what the player sees and the world holds ----

    private static List<Integer> tiers(GlassList<?> list) {
        // Rows are read as RankData on the host thread and give their tiers in list order.
        return host.call(() -> list.items().stream().map(r -> ((RankCfgPacket.RankData) r).tier).toList());
    }

    /** The rank editor's subtitle, "Tier n". */
    private static String subtitle() {
        List<String> texts = Play.texts();
        // The subtitle is taken as the text drawn right after "Edit rank".
        return texts.get(texts.indexOf("Edit rank") + 1);
    }

    private static List<Integer> heldTiers() {
        // A copy of the key set, in the map's own order, so later changes on the server do not
        // alter it.
        return host.call(() -> List.copyOf(RankManager.getRanks().keySet()));
    }

    private static Map<String, Object> fileRank(int tier) {
        // A table matches only when its tier value equals an Integer; with no matching table the
        // lookup fails.
        return Play.tables(ranks, "ranks").stream().filter(t -> Integer.valueOf(tier).equals(t.get("tier")))
                .findFirst().orElseThrow();
    }
}
