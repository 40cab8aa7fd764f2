package com.quavezo.intertool.android.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.quavezo.intertool.android.AndroidHybridTransport;
import com.quavezo.intertool.android.AndroidSamBootstrap;
import com.quavezo.intertool.android.AndroidUsbPcscTransport;
import com.quavezo.intertool.android.ccid.CcidException;
import com.quavezo.intertool.android.ccid.CcidPipe;
import com.quavezo.intertool.android.ccid.CcidTransport;
import com.quavezo.intertool.core.util.CardSessionLoss;
import com.quavezo.intertool.runtime.AgentRuntimeContext;
import com.quavezo.intertool.spi.SmartcardException;
import com.quavezo.intertool.spi.SmartcardTransport.CardProtocol;
import com.quavezo.intertool.spi.SmartcardTransport.Slot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import usb.ShadowCcidUsbConnection;
import usb.UsbCcidReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCcidUsbConnection.class)
public class UsbReadersTest {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final byte[] SERIAL = {0x0A, 0x1B, 0x2C, 0x3D};
    /** Contactless ATR (3B 8n 80 01), T=1, historical bytes 11 22 33 44. */
    private static final byte[] CARD_ATR = HEX.parseHex("3B8480011122334400");

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

    private AndroidUsbPcscModule pcscModule(AndroidUsbPcscTransport transport) {
        return new AndroidUsbPcscModule(context, transport, new AndroidUsbPcscModule.Listener() {
            public void onReaderReady(String description) { events.add("ready " + description); }
            public void onReaderDetached() { events.add("detached"); }
            public void onReaderError(String error) { events.add("error " + error); }
        });
    }

    private static UsbCcidReaderStandIn dualReader() {
        // The card echoes the command's INS and P1 before 9000.
        return UsbCcidReaderStandIn.dualSlotReader(
                apdu -> new byte[]{apdu[1], apdu[2], (byte) 0x90, 0x00}, CARD_ATR, SERIAL);
    }

    @Test
    public void samReaderAttachesThroughSamModuleAndAnswersTheLockProbe() throws Exception {
        UsbCcidReaderStandIn.samReader(SERIAL).install(context);
        AndroidHybridTransport hybrid = new AndroidHybridTransport();
        AgentRuntimeContext ctx = new AgentRuntimeContext(new AtomicReference<>(), hybrid, 0);
        ctx.samLocked = true;
        AndroidUsbSamModule module = new AndroidUsbSamModule(context, new AndroidUsbSamModule.Listener() {
            public void onSamAttached(CcidTransport transport, byte[] atr) { hybrid.attachSam(transport, atr); }
            public void onSamDetached() { hybrid.detachSam(); }
            public void onSamError(String message) { events.add(message); }
        });
        module.start();

        assertTrue(events.isEmpty());
        assertEquals("0A1B2C3D", AndroidSamBootstrap.readSamSerialFromAtr(hybrid).orElse(""));
        AndroidSamBootstrap.connectSamAndProbeLock(hybrid, ctx, false);
        assertFalse(ctx.samLocked);
        assertEquals(1, hybrid.getSamReaderIndex());
        module.stop();
        assertFalse(hybrid.isSamPresent());
    }

    @Test
    public void dualReaderBindsBothSlotsAndSecondStartReusesSavedKeys() throws Exception {
        dualReader().install(context);
        AndroidUsbPcscTransport transport = new AndroidUsbPcscTransport();
        AndroidUsbPcscModule module = pcscModule(transport);
        module.start();
        String ready = events.poll(5, TimeUnit.SECONDS);
        assertEquals("ready card=USB Dual Reader Contactless PICC slot 0"
                + " sam=USB Dual Reader SAM Contact slot 0", ready);

        assertTrue(transport.isReaderOpen());
        assertEquals(0, transport.getCardReaderIndex());
        assertEquals(1, transport.getSamReaderIndex());
        assertEquals(2, transport.getTerminalCount());
        assertArrayEquals(CARD_ATR, transport.getCardAtr());
        assertEquals("B2019000", HEX.formatHex(
                transport.transmit(Slot.CARD, HEX.parseHex("00B2010C1D")).response()));
        assertEquals(6, transport.transmit(Slot.SAM, HEX.parseHex("0084000004")).response().length);
        assertEquals("0A1B2C3D", AndroidSamBootstrap.readSamSerialFromAtr(transport.getSamAtr()).get());
        // FF CA 01 answers historical bytes, which PcscCardProtocol reads as type A.
        assertEquals(CardProtocol.ISO_14443_A, transport.getCardProtocol());

        String savedCard = context.getSharedPreferences("intertool_pcsc_slots", 0).getString("card", null);
        assertEquals("1209:cc02:00:00", savedCard);
        module.stop();
        assertFalse(transport.isReaderOpen());
        assertEquals(0, transport.getTerminalCount());
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        // Saved keys win over names: swap them and a second start binds the slots the saved way.
        context.getSharedPreferences("intertool_pcsc_slots", 0).edit()
                .putString("card", "1209:cc02:01:00").putString("sam", savedCard).commit();
        AndroidUsbPcscTransport second = new AndroidUsbPcscTransport();
        pcscModule(second).start();
        assertEquals("ready card=USB Dual Reader SAM Contact slot 0"
                + " sam=USB Dual Reader Contactless PICC slot 0", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void twoReadersOfOneModelKeepTheirSlotsApart() throws Exception {
        UsbCcidReaderStandIn.samReader(SERIAL).install(context);
        UsbCcidReaderStandIn.samReader(new byte[]{0x01, 0x02, 0x03, 0x04}).install(context);
        AndroidUsbPcscTransport transport = new AndroidUsbPcscTransport();
        pcscModule(transport).start();
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("ready"));
        assertFalse(Arrays.equals(transport.getCardAtr(), transport.getSamAtr()));
    }

    /** One-slot reader on a plain connection: each XfrBlock gets its INS back, in blocks chained blocks. */
    private static final class ScriptedConnection extends UsbDeviceConnection {
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        int blocks = 1;
        int remaining;
        byte ins;
        /** The next read times out; its reply comes before the next command's. */
        boolean late;

        ScriptedConnection() {
            super(null);
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (length > 10) {
                    ins = buffer[11];
                    remaining = blocks;
                }
                remaining--;
                replies.add(new byte[]{(byte) 0x80, 1, 0, 0, 0, 0, buffer[6], 0, 0, (byte) (remaining > 0 ? 1 : 2), ins});
                return length;
            }
            if (late) {
                late = false;
                return -1;
            }
            byte[] reply = replies.poll();
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }

        @Override
        public byte[] getRawDescriptors() {
            return null;
        }
    }

    @Test
    public void aLateReplyIsNotTakenForTheNextCommandAndAnOverlongChainFails() {
        ScriptedConnection connection = new ScriptedConnection();
        UsbInterface intf = new UsbInterface(0, 0, "reader", 0x0B, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        CcidPipe pipe = CcidPipe.open(connection, intf, 0);
        connection.late = true;
        try {
            pipe.transmit(0, HEX.parseHex("00B2010C1D"));
            fail();
        } catch (CcidException expected) {
            assertEquals("CCID read failed", expected.getMessage());
        }
        assertEquals("84", HEX.formatHex(pipe.transmit(0, HEX.parseHex("0084000004"))));
        connection.blocks = 17;
        assertEquals("B2".repeat(17), HEX.formatHex(pipe.transmit(0, HEX.parseHex("00B2010C1D"))));
        connection.blocks = 18;
        try {
            pipe.transmit(0, HEX.parseHex("00B2010C1D"));
            fail();
        } catch (CcidException expected) {
            assertTrue(expected.getMessage().contains("chain"));
        }
    }

    @Test
    public void cardPresenceFollowsTheSlot() throws Exception {
        UsbCcidReaderStandIn reader = dualReader();
        reader.install(context);
        AndroidUsbPcscTransport transport = new AndroidUsbPcscTransport();
        AtomicInteger closed = new AtomicInteger();
        transport.setOnCardSessionClosed(closed::incrementAndGet);
        pcscModule(transport).start();
        assertTrue(events.poll(5, TimeUnit.SECONDS).startsWith("ready"));

        // Nothing changed: the wait times out and sync keeps the session.
        assertTrue(transport.waitForPresenceChange(50));
        transport.syncCardPresenceWithReader();
        assertTrue(transport.isCardConnected());

        reader.removeCard();
        long start = System.nanoTime();
        assertTrue(transport.waitForPresenceChange(10_000));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        transport.syncCardPresenceWithReader();
        assertFalse(transport.isCardConnected());
        assertEquals(0, transport.getCardAtr().length);
        assertEquals(1, closed.get());
        assertEquals(2, transport.getTerminalCount());
        try {
            transport.transmit(Slot.CARD, HEX.parseHex("00B2010C1D"));
            fail();
        } catch (SmartcardException expected) {
            assertEquals("No card in the contactless slot", expected.getMessage());
        }

        reader.insertCard();
        assertTrue(transport.waitForPresenceChange(10_000));
        transport.syncCardPresenceWithReader();
        assertArrayEquals(CARD_ATR, transport.getCardAtr());

        // A card pulled between two syncs fails its transmit as a dead session and is dropped.
        reader.removeCard();
        try {
            transport.transmit(Slot.CARD, HEX.parseHex("00B2010C1D"));
            fail();
        } catch (SmartcardException expected) {
            assertTrue(CardSessionLoss.causedByDeadSession(expected));
        }
        assertFalse(transport.isCardConnected());
        assertEquals(2, closed.get());
    }
}
