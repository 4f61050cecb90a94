package com.elvalio.itelmobiledialer.filereceive;

/**
 * A file offered by a peer, as the SIP file offer names it: its name and its size in bytes
 * (decimal text).
 */
public final class FileReceiveInfo {
	public String fileName;
	public String fileSize;
}
