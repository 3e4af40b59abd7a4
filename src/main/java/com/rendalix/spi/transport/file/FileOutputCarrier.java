/*
 * Writes messages into a new PGP-protected message file. The constructor rejects response
 * descriptors and files that already exist, registers the Bouncy Castle provider and opens an
 * AgoFileOutputStream with encryption and signing key pairs from the FileConfig. Each doTransport
 * call validates a message, serializes it with toSocketString(false) and appends its UTF-8 bytes.
 * finishFile closes the stream and belongs after the last message. Both doTransport overloads are
 * synchronized, so writes from several threads do not interleave within a message.
 */
package com.rendalix.spi.transport.file;

import com.rendalix.common.AgoFileDescriptor;
import com.rendalix.common.AgoFileOutputStream;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.PgpUtil;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConfigException;
import com.rendalix.spi.config.FileConfig;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.spi.transport.MessageValidator;
import com.rendalix.spi.transport.SystemMessageValidator;
import com.rendalix.spi.transport.TransportException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyPair;

public class FileOutputCarrier {
	
	/**
	 * Used whenever a caller passes no validator of its own.
	 */
	private static final transient MessageValidator defaultMessageValidator = SystemMessageValidator.INSTANCE;
	
	protected static final transient Logger logger = Logger.getLogger(FileOutputCarrier.class);

	private OutputStream outputStream;
	
	private final AgoFileDescriptor outputDescriptor;

	/**
	 * Closing the stream is the only step that ends the file; an IOException is logged and
	 * rethrown as a TransportException.
	 */
	public void finishFile() throws TransportException {
		logger.info("is finish File");
		try {
			outputStream.close();
		} catch (IOException e) {
			logger.error(e);
			throw new TransportException("Exception while finishing file", e);
		}
	}
	
	public FileOutputCarrier(final AgoFileDescriptor output) throws TransportException, ConfigException {
		this(output, SPIConfig.getInstance().getFileConfig());
	}
	
	public FileOutputCarrier(final AgoFileDescriptor output, final FileConfig fileConfig) throws TransportException {

		if (!output.isMessageFile()) {
			throw new TransportException("cannot use AgoFileDescriptor for responses for message file");
		}
		
		outputDescriptor = output;
		File outputFile = output.getFile();
		
		// The carrier only creates new files and refuses to write over one that exists.
		if(outputFile.exists()) {
			throw new TransportException("incorrect output File given. File should not exist: "+outputFile);
		}
		try {
			// Security.addProvider leaves an already installed provider of the same name in place,
			// so building several carriers does not stack providers.
			Security.addProvider(new BouncyCastleProvider());			
		
			// Encryption uses the server then client alias and signing uses the client alias
			// twice, matching how FileInputCarrier builds its verification and decryption pairs.
			PGPKeyPair encKeyPair = PgpUtil.getKeypair(fileConfig.getPgpKeyStore(),
					fileConfig.getPgpKeyStorePassword(),
					fileConfig.getPgpPrivateKeyPassword(),
					fileConfig.getPgpServerAlias(),
					fileConfig.getPgpClientAlias()); 
			PGPKeyPair signKeyPair = PgpUtil.getKeypair(fileConfig.getPgpKeyStore(),
					fileConfig.getPgpKeyStorePassword(),
					fileConfig.getPgpPrivateKeyPassword(),
					fileConfig.getPgpClientAlias(),
					fileConfig.getPgpClientAlias()); 
	
			outputStream = new AgoFileOutputStream(outputDescriptor, encKeyPair, signKeyPair);
		} catch (Exception e) {
			throw new TransportException("Can not open File", e);
		}
	}
	
	public synchronized <M extends Message<R>, R extends Response> void doTransport(M msg) throws TransportException {
		// Passing null selects defaultMessageValidator in the overload below.
		doTransport(msg, null);
	}

	public synchronized <M extends Message<R>, R extends Response> void doTransport(M msg, MessageValidator msgValidator) throws TransportException {
		
		// We do not have a valid message, throw Exception
		if(msg == null) {
			throw new TransportException("Message object is NULL");
		}
		MessageValidator validator = msgValidator;
		if (validator == null) {
			validator = defaultMessageValidator;
		}
		// A validator that returns false stops the message before any byte is written.
		if(!validator.validate(msg)) {
			throw new TransportException("MessageValidator prevented execution "+msg.getClass().getName());
		}
				
		// Everything is fine, send Message
		logger.info("Sending Message",msg.getApplication(),">",msg.getModule(),"MHDR:",msg.getBaseMhdr());
			
		try {
			// Nothing is written between messages here, so any line break that separates them for
			// FileInputCarrier's line-by-line reading must come from toSocketString.
			String msgString = msg.toSocketString(false);

			// UTF-8 matches the charset FileInputCarrier uses to decode the lines.
			byte[] msgBytes = msgString.getBytes(StandardCharsets.UTF_8);
			
			outputStream.write(msgBytes);

		} catch (FormatException e) {
			throw new TransportException("Could not save Message as message contained errors", e);
		} catch (IOException e) {
			throw new TransportException("Could not write content to File", e);
		}
	}

}
