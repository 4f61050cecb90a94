package com.elvalio.itelmobiledialer.filereceive;

/**
 * Builds the datagrams of the UDP file transfer; the format is described in
 * {@link PacketParser}.
 */
final class PacketEncoder {

	private PacketEncoder() {
	}

	/** Type 2: the first {@code count} seqIds of {@code seqIds}. */
	static byte[] encodeAckList(int[] seqIds, int count) {
		byte[] packet = new byte[PacketParser.HEADER_LENGTH + 1 + count * 4];
		packet[0] = 2;
		packet[1] = (byte) count;
		for (int i = 0; i < count; i++) {
			writeInt(packet, 2 + i * 4, seqIds[i]);
		}
		return packet;
	}

	/** Type 6: a segment is done, named by its last seqId. */
	static byte[] encodeSeqId(int seqId) {
		byte[] packet = new byte[PacketParser.HEADER_LENGTH + 4];
		packet[0] = 6;
		writeInt(packet, 1, seqId);
		return packet;
	}

	static void writeInt(byte[] packet, int index, int value) {
		packet[index] = (byte) (value >>> 24);
		packet[index + 1] = (byte) (value >>> 16);
		packet[index + 2] = (byte) (value >>> 8);
		packet[index + 3] = (byte) value;
	}
}
