package com.quavezo.intertool.android.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HexFormat;
import java.util.List;

public class SlotPlannerTest {
    private static final byte[] SAM_ATR = HexFormat.of().parseHex("3B3F9600805A2A80E10840200A1B2C3D829000");
    private static final byte[] T1_ATR = HexFormat.of().parseHex("3B8480011122334400");
    private static final byte[] NO_ATR = new byte[0];

    private static SlotPlanner.Choice slot(String key, String name, boolean present, byte[] atr) {
        return new SlotPlanner.Choice(key, name, present, atr);
    }

    private static String plan(List<SlotPlanner.Choice> choices, String savedCard, String savedSam) {
        SlotPlanner.Assignment a = SlotPlanner.assign(choices, savedCard, savedSam);
        return a == null ? null : a.cardKey + "/" + a.samKey;
    }

    @Test
    public void savedKeysComeFirstWhenBothStillExistAndDiffer() {
        List<SlotPlanner.Choice> named = List.of(
                slot("a", "Reader SAM", true, SAM_ATR), slot("b", "Reader PICC", true, T1_ATR));
        assertEquals("a/b", plan(named, "a", "b"));
        // A vanished or repeated saved key is ignored, and the names decide.
        assertEquals("b/a", plan(named, "a", "gone"));
        assertEquals("b/a", plan(named, "a", "a"));
        assertNull(plan(List.of(slot("a", "Reader SAM", true, SAM_ATR)), "a", "b"));
    }

    @Test
    public void namesClassifySamAndCardSlots() {
        assertTrue(SlotPlanner.nameIsSam("Contact reader"));
        assertTrue(SlotPlanner.nameIsSam("USB Dual Reader SAM Contact"));
        assertFalse(SlotPlanner.nameIsSam("PICC slot"));
        assertFalse(SlotPlanner.nameIsSam("Contactless SAM"));
        assertTrue(SlotPlanner.nameIsCard("USB Dual Reader Contactless PICC"));
        assertTrue(SlotPlanner.nameIsCard("NFC"));
        assertFalse(SlotPlanner.nameIsCard("NFC SAM"));
        // Two readers that both look like SAMs leave the names undecided: position decides.
        assertEquals("a/b", plan(List.of(
                slot("a", "SAM 1", true, NO_ATR), slot("b", "SAM 2", true, NO_ATR)), null, null));
    }

    @Test
    public void aSingleAtrDecidesWhenNamesDoNot() {
        // A T=0 ATR is the SAM; its partner is the empty slot rather than the first other one.
        assertEquals("c/a", plan(List.of(slot("a", "Slot", true, SAM_ATR),
                slot("b", "Slot", true, NO_ATR), slot("c", "Slot", false, NO_ATR)), null, null));
        // A T=1 ATR is the card.
        assertEquals("b/a", plan(List.of(
                slot("a", "Slot", true, NO_ATR), slot("b", "Slot", true, T1_ATR)), null, null));
        // An ATR that parses as neither, or two ATRs, fall back to list order.
        assertEquals("a/b", plan(List.of(slot("a", "Slot", true, NO_ATR),
                slot("b", "Slot", true, new byte[]{0x12, 0x34})), null, null));
        assertEquals("a/b", plan(List.of(
                slot("a", "Slot", true, SAM_ATR), slot("b", "Slot", true, T1_ATR)), null, null));
    }
}
