/*
 * Drives ReaderCommandProcessor through the 255:F0, F1 and F2 secure-session commands, with an
 * ApduEngine built from the sample card document answering the card slot and SamStandIn answering
 * the SAM slot. Each test sends command strings through send, which returns the reply text the
 * processor wrote into GatewayMessage.res, then reads records back with plain 0: commands to see
 * what the sessions committed. The anonymous SmartcardTransport counts session opens and, when a
 * test sets its flags, shortens the open answer or alters the close answer so that parsing or the
 * SAM's check fails.
 */
package com.quavezo.intertool.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavezo.intertool.core.domain.CalypsoOperations;
import com.quavezo.intertool.core.protocol.GatewayMessage;
import com.quavezo.intertool.spi.AgentOptions;
import com.quavezo.intertool.spi.SmartcardTransport;
import com.quavezo.intertool.spi.TransmitResult;
import com.quavezo.intertool.spi.model.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.dalvovex.hce.ApduEngine;
import org.dalvovex.hce.CardImageKt;
import org.dalvovex.hce.CardRuntime;
import org.junit.Before;
import org.junit.Test;

import usb.SamStandIn;

/** Secure sessions (255:F0, F1, F2) with the emulator over the sample card as the card and the SAM stand-in. */
public class SecureSessionHandlersTest {
    private static final String AID = "315449432E49434131";
    private static final String REC_A = "F0CAFE01" + "00".repeat(25);
    private static final String REC_B = "F0CAFE02" + "00".repeat(25);

    private ReaderCommandProcessor processor;
    /**
     * Read by the transport on every card exchange, so a test sets these before its first send;
     * they start false in each test because JUnit makes a new instance per test method.
     */
    private boolean spoilCardSignature;
    private boolean shortOpenAnswer;
    /**
     * Counts card commands with instruction byte 8A, the session opens, including ones that go on
     * to fail.
     */
    private int opens;

    @Before
    public void setUp() throws Exception {
        // CardRuntime is a process-wide object whose flags ApduEngineTest also changes, so they
        // are reset here before the engine is built.
        CardRuntime.INSTANCE.setStrictLe(false);
        CardRuntime.INSTANCE.setRev2Compat(false);
        CardRuntime.INSTANCE.setRev2Emulation(false);
        ApduEngine card = new ApduEngine(CardImageKt.decodeCardDocument(
                Files.readString(Path.of("src/main/assets/sample-card.json"))));
        SamStandIn sam = new SamStandIn(new byte[] {0x1A, 0x2B, 0x3C, 0x4D});
        SmartcardTransport transport = new SmartcardTransport() {
            @Override
            public TransmitResult transmit(Slot slot, byte[] apdu) {
                if (slot == Slot.SAM) {
                    return new TransmitResult(sam.process(apdu), 1);
                }
                byte[] answer = card.process(apdu);
                // Instruction byte 8A opens a session; shortOpenAnswer keeps only the first three
                // answer bytes and appends 9000, giving the processor a success status with too
                // little data.
                if (apdu[1] == (byte) 0x8A) {
                    opens++;
                    if (shortOpenAnswer) {
                        answer = new byte[] {answer[0], answer[1], answer[2], (byte) 0x90, 0x00};
                    }
                }
                // For the close command 8E, flipping the low bit of the first answer byte corrupts
                // the card signature that the SAM then checks.
                if (spoilCardSignature && apdu[1] == (byte) 0x8E) {
                    answer[0] ^= 1;
                }
                return new TransmitResult(answer, 1);
            }

            @Override public int getCardReaderIndex() { return 0; }
            @Override public boolean isSamPresent() { return true; }
            @Override public boolean isCardConnected() { return true; }
            @Override public int getSamReaderIndex() { return 1; }
            @Override public byte[] getCardAtr() { return new byte[0]; }
        };
        AgentRuntimeContext ctx = new AgentRuntimeContext(new AtomicReference<>(AppConfig.defaults()), transport, 0);
        processor = new ReaderCommandProcessor(ctx, new CalypsoOperations(transport, AgentOptions.quiet()), null,
                AgentOptions.quiet());
    }

    private String send(String command) throws Exception {
        GatewayMessage message = new GatewayMessage();
        processor.process(command, message, new AtomicBoolean());
        return message.res.toString();
    }

    /** Record 1 of the SFI as the card reads it, without SW. */
    private String record1(int sfi) throws Exception {
        // P2 is the SFI times 8 plus 4, so SFI 07 sends 3C and SFI 1E sends F4, with P1 01 and
        // length 1D, 29 bytes. The reply holds 58 hex digits of record, so the check requires 9000
        // and a comma right after them.
        String res = send(String.format("0:00B201%02X1D", sfi * 8 + 4));
        assertTrue(res, res.startsWith("9000,", 58));
        return res.substring(0, 58);
    }

    @Test
    public void sessionsCommitTheirUpdateWhenTheSamAcceptsTheCardSignature() throws Exception {
        // F0 01: open with key 1 reading record 1 of SFI 07, update that record, close
        assertEquals("9000,0", send("255:F0010003010701000009" + AID + "1D" + REC_A));
        assertEquals(REC_A, record1(0x07));
        // F2: open (header 008A0939), update in the session, close
        assertTrue(send("255:F2AA09" + AID + "4F5304008A0939CC2200DC013C1D" + REC_B + "4353").startsWith("9000,"));
        assertEquals(REC_B, record1(0x07));
    }

    @Test
    public void theSamRefusesAWrongCardSignature() throws Exception {
        spoilCardSignature = true;
        assertEquals("A36988,0", send("255:F0010003010701000009" + AID + "1D" + REC_A));
        assertTrue(send("255:F2AA09" + AID + "4F5304008A0939CC0500B2013C1D4353").startsWith("A36988,"));
        // F1 reports the refused record inside its result and still ends with 9000,0, unlike F0
        // and F2, whose leading status carries the failure.
        assertEquals("AA0169880101" + "9000,0", send("255:F1AA09" + AID + "EE1E02011D" + REC_A));
        // the session left open when a new AID comes is closed, and its failure reported
        assertTrue(send("255:F2AA09" + AID + "4F5304008A0939CC0500B2013C1D" + "AA09" + AID).startsWith("A36988,"));
    }

    @Test
    public void aShortOpenSessionAnswerFailsTheSessionInsteadOfEndingTheCommand() throws Exception {
        shortOpenAnswer = true;
        // The shortened open answer ends in the same failure reply as a refused signature, rather
        // than in an error that ends the command.
        assertEquals("A36988,0", send("255:F0010003010701000009" + AID + "1D" + REC_A));
    }

    @Test
    public void f1KeepsRecordsInOneSessionWithinTheCardBufferAndClosesItBeforeTheNextAid() throws Exception {
        String rec = "F0CAFE0B" + "00".repeat(25);
        // The first AID section carries two 29-byte records, for SFI 1E and 09, and the second
        // section one record, for SFI 08.
        assertEquals("03009000,0", send("255:F1AA09" + AID + "EE1E02011D" + REC_A + "EE0902011D" + REC_B
                + "AA09" + AID + "EE0804001D" + rec));
        // two sessions: the card's 430-byte buffer holds both records of the first AID
        assertEquals(2, opens);
        assertEquals(REC_A, record1(0x1E));
        assertEquals(REC_B, record1(0x09));
        assertEquals(rec, record1(0x08));
    }

    @Test
    public void f1GoesOnAfterTheRecordThatFailed() throws Exception {
        // record 5 of SFI 07 does not exist; its data must not be read as tags, so SFI 1E is still written
        assertEquals("EE0705066A8301019000,0", send("255:F1AA09" + AID
                + "EE0702051D" + REC_A + "EE1E02011D" + REC_B));
        assertEquals(REC_B, record1(0x1E));
    }
}
