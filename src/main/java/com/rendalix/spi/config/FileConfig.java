package com.rendalix.spi.config;

import com.rendalix.log.Logger;

/**
 * This class provides access to the file configuration elements
 */
public class FileConfig {
	protected static final transient Logger logger = Logger.getLogger(FileConfig.class);

    private final Boolean pgpEnabled;
    private final Boolean signEnabled;
    private final Boolean zipEnabled;
    
    private final String fileNameInput;
    private final String fileNameOutput;
    private final String outputDirectory;
    private final String inputDirectory;
    private final String pgpClientAlias;
    private final String pgpServerAlias;
    private final String pgpKeyStore;
    private final String pgpKeyStorePassword;
    private final String pgpPrivateKeyPassword;
    
    
	/**
	 * A null section leaves every field null, so the Boolean getters can then return null. When
	 * the section is present, the flags default to false and the file names to "InFile" and
	 * "OutFile". Directories, aliases and PGP key settings stay null when absent.
	 */
	FileConfig(FileConfigJaxB config) {
		if (config != null) {
	    	// pgpEnabled must be assigned before the zip decision below, which reads it.
	    	if(config.getPgpEnabled() != null)
	    		this.pgpEnabled = config.getPgpEnabled();
	    	else
	    		this.pgpEnabled = false;
	    	if(config.getSignEnabled() != null)
	    		this.signEnabled = config.getSignEnabled();
	    	else
	    		this.signEnabled = false;
	    	this.pgpKeyStore = config.getPgpKeyStore();
	    	this.pgpKeyStorePassword = config.getPgpKeyStorePassword();
	    	this.pgpPrivateKeyPassword = config.getPgpPrivateKeyPassword();
	    	
	    	if(config.getFileNameInput() != null)
	    		this.fileNameInput = config.getFileNameInput();
	    	else
	    		this.fileNameInput = "InFile";
	    	if(config.getFileNameOutput() != null)
	    		this.fileNameOutput = config.getFileNameOutput();
	    	else
	    		this.fileNameOutput = "OutFile";
	    	
	    	this.outputDirectory = config.getOutputDirectory();
	    	this.inputDirectory = config.getInputDirectory();
	    	
	    	this.pgpClientAlias = config.getPgpClientAlias();
	    	this.pgpServerAlias = config.getPgpServerAlias();
	    	
	    	// PGP OR ZIP !
	    	if(!this.pgpEnabled){
	    		// PGP and zip exclude each other. With PGP on, zip is forced off even if it is
	    		// set, so pgpEnabled=true with zipEnabled=true gives zipEnabled false.
	    		if(config.getZipEnabled() != null)
	    			this.zipEnabled = config.getZipEnabled();
	    		else
	    			this.zipEnabled = false;
	    	}else{
	    		this.zipEnabled = false;
	    	}	
		}
		else {
	    	this.pgpEnabled = null;
	    	this.signEnabled = null;
			this.pgpKeyStore = null;
			this.pgpKeyStorePassword = null;
			this.pgpPrivateKeyPassword = null;
			
			this.fileNameInput = null;
			this.fileNameOutput = null;
			this.outputDirectory = null;
			this.inputDirectory = null;
			this.pgpClientAlias = null;
			this.pgpServerAlias = null;
			this.zipEnabled = null;
		}
	}

	/**
	 * Suppress public constructor.
	 */
	@SuppressWarnings("unused")
	private FileConfig() {
		throw new AssertionError("Suppress public constructor");
	}

	/**
	 * @return true if PGP is enabled
	 */
	public Boolean isPgpEnabled() {
		return pgpEnabled;
	}
	
	/**
	 * @return true if signing is enabled
	 */
	public Boolean isSignEnabled() {
		return signEnabled;
	}

	/**
	 * @return the PGP KeyStore
	 */
	public String getPgpKeyStore() {
		return pgpKeyStore;
	}

	/**
	 * @return the KeyStore password
	 */
	public String getPgpKeyStorePassword() {
		return pgpKeyStorePassword;
	}

	/**
	 * @return the PGP Private Key Password
	 */
	public String getPgpPrivateKeyPassword() {
		return pgpPrivateKeyPassword;
	}
	
	/**
	 * @return the fileNameInput
	 */
	public String getFileNameInput() {
		return fileNameInput;
	}

	/**
	 * @return the fileNameOutput
	 */
	public String getFileNameOutput() {
		return fileNameOutput;
	}

	/**
	 * @return the outputDirectory
	 */
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * @return the inputDirectory
	 */
	public String getInputDirectory() {
		return inputDirectory;
	}

	
	/**
	 * @return the PGP Client Alias
	 */
	public String getPgpClientAlias() {
		return pgpClientAlias;
	}

	/**
	 * @return the PGP Server Alias
	 */
	public String getPgpServerAlias() {
		return pgpServerAlias;
	}

	/**
	 * @return the logger
	 */
	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Is Zip Enabled? -> overridden by PGP
	 * @return true if zip is enabled
	 */
	public Boolean isZipEnabled() {
		// Null when the file section was absent; false whenever PGP is enabled.
		return zipEnabled;
	}

}
