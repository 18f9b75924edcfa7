package kmi.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A packet of int samples: a header with three values and a units string,
 * the number of samples, then the samples as 4-byte big-endian ints.
 */
public class GencPacket {

    private float  _value1  = 0.0f;
    private float  _value2  = 0.0f;
    private float  _value3  = 0.0f;
    private String _units   = "";
    private int[]  _samples = null;

    /** Ctor for a packet to be made with makePacket() */
    public GencPacket(float value1, float value2, float value3, String units) {
        _value1 = value1;
        _value2 = value2;
        _value3 = value3;
        _units = units;
    }

    /**
     * Ctor parsing a packet written by makePacket()
     * @throws IOException if the packet is too short for what it declares
     */
    public GencPacket(byte[] packet) throws IOException {
        if (packet.length < 13 || packet.length < 17 + ByteUtil.toInt1(packet, 12)) {
            throw new IOException("GencPacket: Incomplete header.");
        }
        _value1 = ByteUtil.toFloat4(packet, 0);
        _value2 = ByteUtil.toFloat4(packet, 4);
        _value3 = ByteUtil.toFloat4(packet, 8);
        int pos = 13 + ByteUtil.toInt1(packet, 12);
        _units = new String(packet, 13, pos - 13, StandardCharsets.UTF_8);
        int count = ByteUtil.toInt4(packet, pos);
        pos += 4;
        if (count < 0 || packet.length < pos + 4L * count) {
            throw new IOException("GencPacket: Incomplete samples.");
        }
        _samples = new int[count];
        for (int i = 0; i < count; i++, pos += 4) {
            _samples[i] = ByteUtil.toInt4(packet, pos);
        }
    }

    /** @return the header, the sample count and the samples as bytes */
    public byte[] makePacket(int[] samples) {
        byte[] units = _units.getBytes(StandardCharsets.UTF_8);
        int unitsLen = Math.min(units.length, 255);
        byte[] packet = new byte[17 + unitsLen + 4 * samples.length];
        ByteUtil.stuffFloat(_value1, packet, 0);
        ByteUtil.stuffFloat(_value2, packet, 4);
        ByteUtil.stuffFloat(_value3, packet, 8);
        ByteUtil.stuff1ByteInt(unitsLen, packet, 12);
        System.arraycopy(units, 0, packet, 13, unitsLen);
        int pos = 13 + unitsLen;
        ByteUtil.stuffInt(samples.length, packet, pos);
        for (int i = 0; i < samples.length; i++) {
            ByteUtil.stuffInt(samples[i], packet, pos += 4);
        }
        return packet;
    }

    public int[] getSamples() {
        return _samples;
    }
}
