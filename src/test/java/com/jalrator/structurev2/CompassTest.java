/*
 * The structure compass. Holding it shows the HUD card and turns the held item's needle
 * state; using it opens the compass page (kinds, places, Follow, Back, HUD corner, Clear);
 * crouching and using it stops following.
 */
package com.jalrator.structurev2;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jalrator.structurev2.AdminPageTest.run;
import static com.jalrator.structurev2.AdminPageTest.screenUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One scenario for the compass over the world from AdminPageTest: hold, page navigation,
 * following, arriving, clearing and crouch-stop.
 */
class CompassTest {

    @TempDir
    Path dir;

    @Test
    void holdUseFollowArriveAndCrouchClear() throws Exception {
        // The try block closes the server even when an assertion fails.
        try (StandInServer s = AdminPageTest.world(dir)) {
            run(s, "hold Al Sv2_Structure_Compass");
            String out = screenUntil(s, "hand *Sv2_Structure_Compass_State_Arrived");
            // With no target set, the card names the world spawn and the needle is already in its
            // arrived state.
            assertTrue(out.contains("#Sv2CompassHudTarget TextSpans=\"World spawn\""), "no target: the world spawn");

            out = run(s, "use Al", "click Al #Sv2cSearch hu");
            assertTrue(out.contains("[page Al] open CompassPage"));
            // Among the kinds, only Hut matches "hu"; at this top level Back is hidden.
            out = screenUntil(s, "1 of 1 kinds");
            assertTrue(out.contains("#Label TextSpans=\"Hut\"") && out.contains("#Sv2cBack Visible=false"));
            out = run(s, "click Al #Sv2cList[0] #SelectButton", "screen Al");
            assertTrue(out.contains("#Sv2cHeadline TextSpans=\"Hut: places\""));
            assertTrue(run(s, "click Al #Sv2cBack", "screen Al").contains("#Sv2cHeadline TextSpans=\"Structures\""));
            // The first click opens Hut's places, the second follows the first place, then the HUD
            // card is moved.
            out = run(s, "click Al #Sv2cList[0] #SelectButton", "click Al #Sv2cList[0] #SelectButton",
                    "click Al #Sv2cHudCorner", "screen Al");
            assertTrue(out.contains("#Sv2cTargetLine TextSpans=\"Following Hut.\""));
            assertTrue(out.contains("Compass card moved to the top right corner."));
            // A compass tick between the Follow and MoveHud clicks may paint the card in the old corner.
            screenUntil(s, "#Sv2CompassHud Anchor=(Right: 16, Top: 118");
            // While following the Hut, the needle turns to a direction state and the card shows
            // the distance line.
            out = screenUntil(s, "hand *Sv2_Structure_Compass_State_N05");
            assertTrue(out.contains("#Sv2CompassHudLine TextSpans=\"117 blocks north-east\""));
            assertTrue(out.contains("#Sv2CompassHud Anchor=(Right: 16, Top: 118"));

            // This spot sits inside the Hut's recorded box, so the compass reports arrival.
            run(s, "tp Al 101 64 -59");
            assertTrue(screenUntil(s, "hand *Sv2_Structure_Compass_State_Arrived").contains("You have arrived"));
            out = run(s, "click Al #Sv2cClear", "screen Al");
            assertTrue(out.contains("#Sv2cTargetLine TextSpans=\"Not following anything.\""));

            // With the page closed and Al crouching, using the compass stops following and opens
            // no page.
            run(s, "click Al #Sv2cList[0] #SelectButton", "click Al #Sv2cCloseButton", "crouch Al on");
            assertTrue(run(s, "use Al").contains("[chat Al] Stopped following."));
            out = screenUntil(s, "World spawn");
            assertTrue(out.contains("no page") && out.contains("#Sv2CompassHudTarget TextSpans=\"World spawn\""));
            run(s, "hold Al none");
            // Dropping the compass removes the HUD card.
            assertTrue(s.await("[hud Al] remove StructureV2Compass").contains("[hud Al] remove StructureV2Compass"));
            assertFalse(s.output().contains("[ui-error"));
        }
    }
}
