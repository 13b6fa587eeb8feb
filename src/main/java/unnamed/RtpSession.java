/*
 * Runs one RTP session over datagram sockets. send() wraps each payload in a 12-byte header plus
 * CSRC list and sends it to the participant's RTP address. start() launches a thread that parses
 * incoming packets, strips CSRCs, extension and padding, and groups payloads with the same
 * timestamp into MediaFrames for the RtpReceiver. The participant, sockets, running flag and
 * receive thread are shared with that thread; they are volatile and changed under the session
 * lock. Nothing is sent until start() has named a participant, and a changed RTP socket reaches
 * the receive side only through restart().
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * One RTP session (RFC 3550) over a pair of datagram sockets, shaped like jlibrtp's RTPSession:
 * send() packs payloads into RTP packets for the participant given to start(), and a receive
 * thread groups incoming packets into frames for the RtpReceiver. The sockets usually come from
 * ICE and are not closed here.
 */
public class RtpSession
{
    private static final int HEADER_LENGTH = 12;
    /**
     * Larger than any UDP payload, so a received datagram is never cut short.
     */
    private static final int MAX_PACKET = 65536;
    /**
     * How often the receive loop looks at the running flag while no packet arrives.
     */
    private static final int RECEIVE_TIMEOUT_MS = 200;

    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final int payloadType;
    private final RtpReceiver receiver;
    /**
     * Held as a long in 0..4294967295 so writeInt can emit it as an unsigned 32-bit field.
     */
    private final long ssrc;

    private volatile DatagramSocket rtpSocket;
    private volatile DatagramSocket rtcpSocket;
    private volatile RtpListener participant = null;

    /**
     * Only touched inside synchronized send(); it can pass 0xffff during a call and is masked back
     * afterwards.
     */
    private int sequenceNumber;
    private volatile Thread receiveThread = null;
    private volatile boolean running = false;

    public RtpSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket, int payloadType, RtpReceiver receiver)
    {
        this.rtpSocket = rtpSocket;
        this.rtcpSocket = rtcpSocket;
        // Seven bits, because the same header byte carries the marker in its top bit.
        this.payloadType = payloadType & 0x7f;
        this.receiver = receiver;

        SecureRandom random = new SecureRandom();
        // Masking makes the signed int unsigned, e.g. -1 becomes 4294967295.
        this.ssrc = random.nextInt() & 0xffffffffL;
        this.sequenceNumber = random.nextInt(0x10000);
    }

    /**
     * Sends each buffer as one RTP packet with the same timestamp. csrcArray, markers and
     * seqNumbers may be null; without seqNumbers the session numbers the packets itself. Nothing
     * is sent before start() has named the participant.
     */
    public synchronized void send(byte[][] buffers, long[] csrcArray, boolean[] markers, long rtpTimestamp, long[] seqNumbers) throws IOException
    {
        // Read once so every packet of this call goes to the same participant over the same
        // socket.
        RtpListener target = participant;
        DatagramSocket socket = rtpSocket;

        if (target == null || socket == null)
            return;

        // The CSRC count field has four bits, so entries past the 15th are dropped.
        int csrcCount = (csrcArray == null) ? 0 : Math.min(csrcArray.length, 15);

        for (int i = 0; i < buffers.length; i++)
        {
            // Only the low 16 bits reach the header: a counter at 65536 is written as 0x00 0x00,
            // just as if it had wrapped.
            int seq = (seqNumbers != null && i < seqNumbers.length) ? (int) seqNumbers[i] : sequenceNumber++;
            boolean marker = markers != null && i < markers.length && markers[i];

            byte[] packet = new byte[HEADER_LENGTH + 4 * csrcCount + buffers[i].length];
            // 0x80 is version 2 with no padding and no extension; the CSRC count fills the low
            // four bits.
            packet[0] = (byte) (0x80 | csrcCount);
            packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
            packet[2] = (byte) (seq >> 8);
            packet[3] = (byte) seq;
            // writeInt keeps the low 32 bits, big-endian.
            writeInt(packet, 4, rtpTimestamp);
            writeInt(packet, 8, ssrc);
            for (int c = 0; c < csrcCount; c++)
                writeInt(packet, HEADER_LENGTH + 4 * c, csrcArray[c]);
            System.arraycopy(buffers[i], 0, packet, HEADER_LENGTH + 4 * csrcCount, buffers[i].length);

            // An IOException leaves the earlier packets of this call already sent.
            socket.send(new DatagramPacket(packet, packet.length, target.getRtpAddress()));
        }

        sequenceNumber &= 0xffff;
    }

    /**
     * Names the participant and starts receiving on the RTP socket. A session already running is
     * left as it is.
     */
    public synchronized void start(RtpListener participant)
    {
        // Replaced even on a running session, so later sends and SSRC learning use the new
        // participant.
        this.participant = participant;

        if (running)
            return;

        running = true;
        // The thread keeps this socket even if setRtpSocket changes the field later.
        final DatagramSocket socket = rtpSocket;
        receiveThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                receiveLoop(socket);
            }
        }, "RtpSession-receive");
        receiveThread.start();
    }

    /**
     * Ends the receive thread and waits for it. The sockets stay open.
     */
    public void stop()
    {
        Thread thread;

        synchronized (this)
        {
            running = false;
            thread = receiveThread;
            // Clearing it also ends the loop through its thread identity check, so an old thread
            // that outlives the join cannot run beside a newly started one.
            receiveThread = null;
        }

        // Called from the receive thread itself, for example inside onFrame, joining would only
        // wait out the timeout.
        if (thread != null && thread != Thread.currentThread())
        {
            try
            {
                // 500 ms covers two receive timeouts; a thread still busy in onFrame can outlast
                // this wait.
                thread.join(2 * RECEIVE_TIMEOUT_MS + 100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void setRtpSocket(DatagramSocket rtpSocket)
    {
        this.rtpSocket = rtpSocket;
    }

    public synchronized void setRtcpSocket(DatagramSocket rtcpSocket)
    {
        this.rtcpSocket = rtcpSocket;
    }

    public DatagramSocket getRtpSocket()
    {
        return rtpSocket;
    }

    public DatagramSocket getRtcpSocket()
    {
        return rtcpSocket;
    }

    /**
     * Picks up the current sockets: a running session stops and starts again on them, a stopped
     * one stays stopped.
     */
    public void restart()
    {
        // Read before stop(), which clears it.
        boolean wasRunning = running;
        stop();

        // The new thread captures the current RTP socket, which is how a replaced socket takes
        // effect.
        if (wasRunning)
            start(participant);
    }

    public boolean isRunning()
    {
        return running;
    }

    private void receiveLoop(DatagramSocket socket)
    {
        if (socket == null)
        {
            endReceive();
            return;
        }

        try
        {
            // Without the timeout, receive blocks until a packet arrives or the socket closes, so
            // stop() might not end the loop.
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
        }
        catch (SocketException e)
        {
            logger.warning(logTag, "Could not set the receive timeout: " + e.getMessage());
        }

        // Reused for every packet; payloads are copied out before the next receive.
        byte[] buffer = new byte[MAX_PACKET];
        List<byte[]> pending = new ArrayList<>();
        List<Integer> pendingSequence = new ArrayList<>();
        long pendingTimestamp = -1;
        int pendingPayloadType = payloadType;

        while (running && receiveThread == Thread.currentThread() && !socket.isClosed())
        {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

            try
            {
                socket.receive(datagram);
            }
            catch (SocketTimeoutException e)
            {
                continue;
            }
            catch (IOException e)
            {
                if (running)
                    logger.debug(logTag, "RTP receive ended: " + e.getMessage());
                break;
            }

            int length = datagram.getLength();
            byte[] data = datagram.getData();
            int offset = datagram.getOffset();

            // RTP version 2 only; anything shorter than a header is not RTP.
            if (length < HEADER_LENGTH || ((data[offset] & 0xc0) >> 6) != 2)
                continue;

            int csrcCount = data[offset] & 0x0f;
            boolean hasPadding = (data[offset] & 0x20) != 0;
            boolean hasExtension = (data[offset] & 0x10) != 0;
            boolean marker = (data[offset + 1] & 0x80) != 0;
            int packetPayloadType = data[offset + 1] & 0x7f;
            int seq = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
            long timestamp = readInt(data, offset + 4);
            long senderSsrc = readInt(data, offset + 8);

            // Each CSRC adds 4 bytes, e.g. a count of 2 gives 20.
            int headerLength = HEADER_LENGTH + 4 * csrcCount;
            if (hasExtension)
            {
                if (length < headerLength + 4)
                    continue;
                int extensionWords = ((data[offset + headerLength + 2] & 0xff) << 8) | (data[offset + headerLength + 3] & 0xff);
                // The extension length counts 32-bit words after its 4-byte header, e.g. 1 word
                // adds 8 bytes; a value reaching past the datagram makes payloadLength negative
                // below.
                headerLength += 4 + 4 * extensionWords;
            }

            int payloadLength = length - headerLength;
            if (hasPadding && payloadLength > 0)
                payloadLength -= data[offset + length - 1] & 0xff;
            // Drops packets whose header, extension or padding claims more bytes than arrived.
            if (payloadLength < 0)
                continue;

            RtpListener sender = participant;
            // Only the first packet after a participant is named sets its SSRC; later packets
            // leave it unchanged.
            if (sender != null && sender.getSsrc() == -1)
                sender.setSsrc(senderSsrc);

            byte[] payload = new byte[payloadLength];
            System.arraycopy(data, offset + headerLength, payload, 0, payloadLength);

            // A new timestamp closes the frame collected so far.
            if (!pending.isEmpty() && timestamp != pendingTimestamp)
            {
                deliver(pending, pendingSequence, pendingTimestamp, pendingPayloadType, false, sender);
            }

            pending.add(payload);
            pendingSequence.add(seq);
            pendingTimestamp = timestamp;
            pendingPayloadType = packetPayloadType;

            // Asked per packet, e.g. for a result of 3, packets with one timestamp collect until
            // the third arrives, or until a marked packet arrives sooner.
            int frameSize = receiver.getPayloadType(packetPayloadType);
            // A result of 0 or 1 hands each packet on as a frame of its own.
            if (marker || frameSize <= 1 || pending.size() >= frameSize)
            {
                deliver(pending, pendingSequence, pendingTimestamp, pendingPayloadType, marker, sender);
            }
        }

        endReceive();
    }

    private synchronized void endReceive()
    {
        // Only the registered thread clears the state, so a thread replaced by restart() cannot
        // stop its successor.
        if (receiveThread == Thread.currentThread())
        {
            running = false;
            receiveThread = null;
        }
    }

    private void deliver(List<byte[]> pending, List<Integer> pendingSequence, long timestamp, int framePayloadType, boolean marked, RtpListener sender)
    {
        // Copied to arrays before the lists are cleared, since the loop reuses those lists for the
        // next frame.
        byte[][] frames = pending.toArray(new byte[pending.size()][]);
        int[] sequenceNumbers = new int[pendingSequence.size()];
        for (int i = 0; i < sequenceNumbers.length; i++)
            sequenceNumbers[i] = pendingSequence.get(i);

        pending.clear();
        pendingSequence.clear();

        try
        {
            receiver.onFrame(new MediaFrame(frames, sequenceNumbers, timestamp, framePayloadType, marked), sender);
        }
        catch (RuntimeException e)
        {
            // Catching handler failures keeps one bad frame from ending the receive thread.
            logger.warning(logTag, "Frame handler failed: " + e);
        }
    }

    private static void writeInt(byte[] buffer, int offset, long value)
    {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    private static long readInt(byte[] buffer, int offset)
    {
        // Masking each byte with 0xffL keeps the result unsigned, 0..4294967295.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }
}
