package com.elvalio.itelmobiledialer.filereceive;

/**
 * Reads the datagrams of the UDP file transfer. Every packet starts with one type byte; the body
 * starts at the index {@link #getPacketIndex} returns. All numbers are big-endian.
 * <ul>
 * <li>0 keep-alive: {0, 0}</li>
 * <li>1 data chunk: seqId (4 bytes), payload length (2 bytes), payload (at most CHUNK_SIZE)</li>
 * <li>2 acknowledgement list: count (1 byte), count seqIds (4 bytes each)</li>
 * <li>6 segment finished (sender) or segment received (receiver): the last seqId of the segment
 * (4 bytes)</li>
 * </ul>
 * Types 3, 4 and 5 are not used.
 */
final class PacketParser {
	static final int HEADER_LENGTH = 1;

	private PacketParser() {
	}

	static int getPacketType(byte[] data) {
		return data[0] & 0xff;
	}

	static int getPacketIndex(byte[] data) {
		return HEADER_LENGTH;
	}

	static FileReceiver.ReceivedChunk parseChunk(int index, byte[] data) {
		FileReceiver.ReceivedChunk chunk = new FileReceiver.ReceivedChunk();
		chunk.seqId = readInt(data, index);
		int length = ((data[index + 4] & 0xff) << 8) | (data[index + 5] & 0xff);
		length = Math.min(length, Math.min(FileTransferBase.CHUNK_SIZE, data.length - index - 6));
		chunk.data = new byte[length];
		System.arraycopy(data, index + 6, chunk.data, 0, length);
		return chunk;
	}

	static int parseSeqId(int index, byte[] data) {
		return readInt(data, index);
	}

	static int readInt(byte[] data, int index) {
		return ((data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16)
				| ((data[index + 2] & 0xff) << 8) | (data[index + 3] & 0xff);
	}
}
