package com.rendalix.common;

import java.io.File;

/**
 * A file exchanged with the MOA Server, holding either messages or responses.
 */
public class AgoFileDescriptor {

	private final File file;
	private final boolean messageFile;

	/**
	 * @param file the file
	 * @param messageFile true for a file of messages, false for a file of responses
	 */
	public AgoFileDescriptor(File file, boolean messageFile) {
		this.file = file;
		this.messageFile = messageFile;
	}

	public File getFile() {
		return file;
	}

	public boolean isMessageFile() {
		return messageFile;
	}
}
