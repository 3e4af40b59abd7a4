/*
 * Reads a PGP-protected response file line by line and turns each line into a typed Response for a
 * handler. The constructor opens the file through AgoFileInputStream with two key pairs from the
 * FileConfig and wraps it in a UTF-8 BufferedReader, which load() then drains. For each line, the
 * header before SocketString.HEADER_END gives an application and module that form a Response class
 * name. That class's static fromSocketString builds the object, which goes to the handler
 * registered for that exact class or else to the default handler. Handlers must be registered
 * before load(), and the reader serves one load only because load closes it.
 */
package com.rendalix.spi.transport.file;

import com.rendalix.base.BaseRhdr;
import com.rendalix.common.AgoFileDescriptor;
import com.rendalix.common.AgoFileInputStream;
import com.rendalix.common.FormatException;
import com.rendalix.common.PgpUtil;
import com.rendalix.common.Response;
import com.rendalix.common.SocketString;
import com.rendalix.log.Logger;
import com.rendalix.spi.config.ConfigException;
import com.rendalix.spi.config.FileConfig;
import com.rendalix.spi.config.SPIConfig;
import com.rendalix.spi.transport.TransportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.openpgp.PGPKeyPair;

public class FileInputCarrier {
	
	protected static final transient Logger logger = Logger.getLogger(FileInputCarrier.class);

	/**
	 * Opened by the constructor and closed by load(); a second load() reads a closed reader, and
	 * the resulting IOException becomes a TransportException.
	 */
	private BufferedReader reader;  
	
	/**
	 * Keyed by exact class, so a handler registered for a superclass is not used for its
	 * subclasses.
	 */
	private Map<Class<? extends Response>, ResponseHandler<? extends Response>> responseHandler = new HashMap<Class<? extends Response>, ResponseHandler<? extends Response>>();
	
	private ResponseHandler<Response> defaultHandler;

	public FileInputCarrier(final AgoFileDescriptor input, final ResponseHandler<Response> defaultHandler) throws TransportException, ConfigException {
		// The FileConfig comes from the SPIConfig singleton, whose lookup may throw
		// ConfigException.
		this(input, defaultHandler, SPIConfig.getInstance().getFileConfig());
	}
	
	public FileInputCarrier(final AgoFileDescriptor input, final ResponseHandler<Response> defaultHandler,
			final FileConfig fileConfig) throws TransportException {

		if (input.isMessageFile()) {
			throw new TransportException("cannot use AgoFileDescriptor for messages for response file");
		}
		this.defaultHandler = defaultHandler;
		File inputFile = input.getFile();
		if(!inputFile.exists()) {
			throw new TransportException("incorrect input File given. File should exist: "+inputFile);
		}		
		
		// Any failure while loading keys or opening the stream becomes a TransportException;
		// FileNotFoundException is caught first only to give it its own message.
		try {
			// The verification pair uses the server alias then the client alias, while the
			// decryption pair passes the client alias in both positions.
			PGPKeyPair verKeyPair = PgpUtil.getKeypair(fileConfig.getPgpKeyStore(),
					fileConfig.getPgpKeyStorePassword(),
					fileConfig.getPgpPrivateKeyPassword(),
					fileConfig.getPgpServerAlias(),
					fileConfig.getPgpClientAlias()); 
			PGPKeyPair decKeyPair = PgpUtil.getKeypair(fileConfig.getPgpKeyStore(),
					fileConfig.getPgpKeyStorePassword(),
					fileConfig.getPgpPrivateKeyPassword(),
					fileConfig.getPgpClientAlias(),
					fileConfig.getPgpClientAlias()); 

			InputStream inputStream = new AgoFileInputStream(input, decKeyPair, verKeyPair);
			
			InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			
			reader = new BufferedReader(inputReader);
		} catch (FileNotFoundException e) {
			throw new TransportException("Can not open File", e);
		} catch (IOException e) {
			throw new TransportException("issue while reading file", e);
		} catch (Exception e) {
			throw new TransportException("issue while reading file", e);
		}
	}
	
	public <R extends Response> void setResponseHandler(Class<R> clazz, ResponseHandler<R> handler) {
		// Registering the same class again replaces the earlier handler.
		responseHandler.put(clazz, handler);
	}
	
	/**
	 * Reads until end of stream. Lines that fail to parse or handle are logged and skipped in
	 * handleResponse, so only read errors end loading with an exception. The reader is closed
	 * afterwards either way.
	 */
	public void load() throws TransportException {
		try (BufferedReader in = reader) {
	        String msgString;
            // Reading goes through the field, which is the same object the try-with-resources
            // closes; an empty file reaches no handler.
            msgString = reader.readLine();
 			while (msgString != null) {
 				handleResponse(msgString);
	 			msgString = reader.readLine();
			}
    	} catch(Exception e) {
    		throw new TransportException("Could not load File", e);
    	}
	}
	
	private BaseRhdr extractRhdr(String inputString) throws FormatException {
		// The header is the text before the first HEADER_END; without one, indexOf returns -1 and
		// substring throws, so handleResponse logs the line and skips it.
		String rhdrSocketString = inputString.substring(0, inputString.indexOf(SocketString.HEADER_END));
		return BaseRhdr.fromSocketString(rhdrSocketString);
	}
	
	private Class<? extends Response> getResponseClass (String inputString) throws FormatException, ClassNotFoundException {
		BaseRhdr rhdr = extractRhdr(inputString);
		String application = rhdr.getApplication();
		String module = rhdr.getModule();
		// Example: application "ABC" and module "def" give "com.rendalix.abc.AbcDefResponse". An empty
		// application or module makes substring throw.
		String className = "com.rendalix."+application.toLowerCase()+"."+application.substring(0, 1).toUpperCase() + application.substring(1).toLowerCase() + module.substring(0, 1).toUpperCase() + module.substring(1).toLowerCase() + "Response";
		logger.warn(className);
		return (Class<? extends Response>) Class.forName(className);		
	}
	
	@SuppressWarnings("unchecked")
	private <R extends Response> void handleResponse(String msgString) {
        try {
			Class<R> clazz = (Class<R>) getResponseClass(msgString);
			// The Response class must offer a public fromSocketString(String); invoking it with a
			// null receiver also requires it to be static.
			Method method = clazz.getMethod("fromSocketString", String.class);
			R response = (R) method.invoke(null, msgString);
			// Lookup uses the exact runtime class, and anything without an entry falls back to
			// defaultHandler.
			if (responseHandler.containsKey(clazz)) {
				ResponseHandler<R> handler = (ResponseHandler<R>) responseHandler.get(clazz);
				handler.handleResponse(response);
			} else {
				defaultHandler.handleResponse(response);
			}
		} catch (Exception e) {
			// Parse, reflection and handler exceptions alike are logged here, so one bad line
			// never stops load() from reading the next.
			logger.error("Exception: " + e);
		}
	}
}
