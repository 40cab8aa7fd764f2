/*
 * Decides which of several CCID slots serves as the contactless card reader and which as the
 * contact SAM. assign() tries four rules in turn: saved keys, reader names, a single-ATR probe,
 * then list position. nameIsSam and nameIsCard classify display names by keyword. other() finds
 * the partner slot when exactly one slot has an ATR. Only keys go into the Assignment, so callers
 * map them back to their slots.
 */
package com.quavezo.intertool.android.usb;

import com.quavezo.intertool.android.ccid.AtrInfo;

import java.util.List;
import java.util.Locale;

/**
 * Assignment of CCID slots to SAM (contact) vs PICC (contactless) roles.
 *
 * <p>Neither slot index 0 nor enumeration order implies which physical reader is which. The
 * planner uses reader names first; ATR heuristics are only a tie-breaker when names are
 * ambiguous.</p>
 */
public final class SlotPlanner {

    /** Candidate slot offered to the planner. */
    public static final class Choice {
        public final String key;

        public final String name;

        public final boolean present;

        public final byte[] atr;

        /**
         * Creates a slot candidate.
         *
         * @param key stable identifier of the slot
         * @param name human-readable reader or slot name; may be {@code null}
         * @param present {@code true} when a card is present in the slot
         * @param atr ATR bytes, or empty when absent
         */
        public Choice(String key, String name, boolean present, byte[] atr) {
            this.key = key;
            // Null name and ATR become empty values so the name matchers and the ATR count in
            // assign() need no null checks.
            this.name = name == null ? "" : name;
            this.present = present;
            this.atr = atr == null ? new byte[0] : atr;
        }
    }

    /** Resolved SAM/PICC slot assignment. */
    public static final class Assignment {
        public final String cardKey;

        public final String samKey;

        /**
         * Creates an assignment.
         *
         * @param cardKey key of the slot assigned to the contactless PICC role
         * @param samKey key of the slot assigned to the contact SAM role
         */
        public Assignment(String cardKey, String samKey) {
            this.cardKey = cardKey;
            this.samKey = samKey;
        }
    }

    private SlotPlanner() {
    }

    /**
     * Assigns two slots to the card and SAM roles.
     *
     * <p>Priority:</p>
     * <ol>
     *   <li>Restore saved keys when both still exist and differ.</li>
     *   <li>Match names (sam / icc / contact → SAM; picc / contactless / nfc → card).</li>
     *   <li>Single-ATR probe: match the other slot by name when possible.</li>
     *   <li>Fallback to the first two in order (first as card, second as SAM).</li>
     * </ol>
     *
     * @param choices candidate slots
     * @param savedCardKey persisted PICC slot key, or {@code null}
     * @param savedSamKey persisted SAM slot key, or {@code null}
     * @return the assignment, or {@code null} when fewer than two slots are offered
     */
    public static Assignment assign(List<Choice> choices, String savedCardKey, String savedSamKey) {
        if (choices == null || choices.size() < 2) {
            return null;
        }
        // Saved keys take priority over every heuristic, so an earlier choice survives a
        // reordering of the slot list.
        Assignment restored = matchSaved(choices, savedCardKey, savedSamKey);
        if (restored != null) {
            return restored;
        }

        Choice samByName = null;
        Choice cardByName = null;
        // Takes the first SAM-named and the first card-named choice. nameIsCard rejects every name
        // nameIsSam accepts, so one choice can't fill both roles, and the key check still guards
        // against distinct choices sharing a key.
        for (Choice c : choices) {
            if (samByName == null && nameIsSam(c.name)) {
                samByName = c;
            }
            if (cardByName == null && nameIsCard(c.name)) {
                cardByName = c;
            }
        }
        if (samByName != null && cardByName != null && !samByName.key.equals(cardByName.key)) {
            return new Assignment(cardByName.key, samByName.key);
        }

        Choice probed = null;
        int withAtr = 0;
        for (Choice c : choices) {
            if (c.atr.length > 0) {
                withAtr++;
                if (probed == null) {
                    probed = c;
                }
            }
        }
        // The ATR rule applies only when exactly one slot reports an ATR; for example, two slots
        // with ATRs, or none, skip to the positional fallback.
        if (withAtr == 1) {
            Choice other = other(choices, probed, AtrInfo.prefersContactSam(probed.atr));
            if (other != null) {
                if (AtrInfo.prefersContactSam(probed.atr)) {
                    return new Assignment(other.key, probed.key);
                }
                // When AtrInfo.prefersContactSam is false, the probed slot becomes the card only
                // if AtrInfo.offersT1 is true; otherwise the positional fallback decides.
                if (AtrInfo.offersT1(probed.atr)) {
                    return new Assignment(probed.key, other.key);
                }
            }
        }

        // Positional fallback, for example choices [A, B, C] with no usable names or ATRs give
        // card A and SAM B, and C is never used.
        return new Assignment(choices.get(0).key, choices.get(1).key);
    }

    /**
     * Name-based hint for a SAM / contact slot.
     *
     * <p>Matches {@code sam} or {@code icc} (unless {@code picc} or {@code contactless} also
     * appear), or {@code contact} without {@code contactless}.
     *
     * @param name reader or slot display name
     * @return {@code true} when the slot/reader name looks like a contact/SAM path
     */
    static boolean nameIsSam(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // For example, "PICC slot" contains "icc" inside "picc", so it reaches the second return
        // and is rejected there. "Contact reader" returns true from the first branch and
        // "Contactless" returns false.
        if (!lower.contains("sam") && !lower.contains("icc")) {
            return lower.contains("contact") && !lower.contains("contactless");
        }
        return !lower.contains("picc") && !lower.contains("contactless");
    }

    /**
     * Name-based hint for an NFC/contactless (PICC) slot.
     *
     * @param name reader or slot display name
     * @return {@code true} when the slot/reader name looks like contactless/NFC
     */
    static boolean nameIsCard(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // SAM-looking names are excluded first, so for example "NFC SAM" counts only as a SAM.
        if (nameIsSam(lower)) {
            return false;
        }
        return lower.contains("picc") || lower.contains("contactless") || lower.contains("nfc");
    }

    private static Assignment matchSaved(List<Choice> choices, String cardKey, String samKey) {
        // Missing or equal saved keys can't form two distinct roles, so they are ignored.
        if (cardKey == null || samKey == null || cardKey.equals(samKey)) {
            return null;
        }
        boolean cardOk = false;
        boolean samOk = false;
        for (Choice c : choices) {
            if (c.key.equals(cardKey)) {
                cardOk = true;
            }
            if (c.key.equals(samKey)) {
                samOk = true;
            }
        }
        if (cardOk && samOk) {
            return new Assignment(cardKey, samKey);
        }
        return null;
    }

    private static Choice other(List<Choice> choices, Choice probed, boolean probedIsSam) {
        Choice fallback = null;
        Choice emptyOther = null;
        for (Choice c : choices) {
            if (c.key.equals(probed.key)) {
                continue;
            }
            // Since && binds tighter than ||, a card-named slot is wanted when the probed slot is
            // the SAM and a SAM-named one otherwise. The first match returns at once.
            if (probedIsSam && nameIsCard(c.name) || !probedIsSam && nameIsSam(c.name)) {
                return c;
            }
            if (fallback == null) {
                fallback = c;
            }
            if (!c.present && emptyOther == null) {
                emptyOther = c;
            }
        }
        // For a SAM probe, an empty slot is the next guess for the card reader, then the first
        // other slot. The result is null only when every choice shares the probed key.
        if (probedIsSam && emptyOther != null) {
            return emptyOther;
        }
        return fallback;
    }
}
