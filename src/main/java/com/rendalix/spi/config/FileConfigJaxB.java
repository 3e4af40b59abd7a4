package com.rendalix.spi.config;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The file configuration section.<br>
 * Every element can be left out and will be ignored, which may cause the system to use default values.
 * 
 * @see SPIConfig#getInstance()
 */

@XmlRootElement(name = "FileConfig")
@SuppressWarnings("unused")
class FileConfigJaxB  {

	/**
	 * Wrapper types stay null when an element is missing. FileConfig turns null flags into false
	 * and null file names into its default names.
	 */
	private Boolean pgpEnabled;
	private Boolean signEnabled;
	private Boolean zipEnabled;
    private String pgpKeyStore;
    private String pgpKeyStorePassword;
    private String pgpPrivateKeyPassword;
    
    /**
     * File names and directories are kept exactly as written, without the trimming that
     * ConnectionConfig applies to its strings.
     */
    private String fileNameInput;
    private String fileNameOutput;
    private String outputDirectory;
    private String inputDirectory;
    private String pgpClientAlias;
    private String pgpServerAlias;
	
	/**
	 * JAXB requires this public no-argument constructor to create the object before filling its
	 * fields.
	 */
	public FileConfigJaxB() {
	}

	/**
	 * @return the pgpEnabled
	 */
	public Boolean getPgpEnabled() {
		return pgpEnabled;
	}

	/**
	 * @param pgpEnabled the pgpEnabled to set
	 */
	public void setPgpEnabled(Boolean pgpEnabled) {
		this.pgpEnabled = pgpEnabled;
	}


	public Boolean getSignEnabled() {
		return signEnabled;
	}
	public void setSignEnabled(Boolean signEnabled) {
		this.signEnabled = signEnabled;
	}
	
	/**
	 * @return the pgpKeyStore
	 */
	public String getPgpKeyStore() {
		return pgpKeyStore;
	}

	/**
	 * @param pgpKeyStore the pgpKeyStore to set
	 */
	public void setPgpKeyStore(String pgpKeyStore) {
		this.pgpKeyStore = pgpKeyStore;
	}

	/**
	 * @return the pgpKeyStorePassword
	 */
	public String getPgpKeyStorePassword() {
		return pgpKeyStorePassword;
	}

	/**
	 * @param pgpKeyStorePassword the pgpKeyStorePassword to set
	 */
	public void setPgpKeyStorePassword(String pgpKeyStorePassword) {
		this.pgpKeyStorePassword = pgpKeyStorePassword;
	}

	/**
	 * @return the pgpPrivateKeyPassword
	 */
	public String getPgpPrivateKeyPassword() {
		return pgpPrivateKeyPassword;
	}

	/**
	 * @param pgpPrivateKeyPassword the pgpPrivateKeyPassword to set
	 */
	public void setPgpPrivateKeyPassword(String pgpPrivateKeyPassword) {
		this.pgpPrivateKeyPassword = pgpPrivateKeyPassword;
	}

	/**
	 * @return the fileNameInput
	 */
	public String getFileNameInput() {
		return fileNameInput;
	}

	/**
	 * @param fileNameInput the fileNameInput to set
	 */
	public void setFileNameInput(String fileNameInput) {
		this.fileNameInput = fileNameInput;
	}

	/**
	 * @return the fileNameOutput
	 */
	public String getFileNameOutput() {
		return fileNameOutput;
	}

	/**
	 * @param fileNameOutput the fileNameOutput to set
	 */
	public void setFileNameOutput(String fileNameOutput) {
		this.fileNameOutput = fileNameOutput;
	}

	/**
	 * @return the outputDirectory
	 */
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * @param outputDirectory the outputDirectory to set
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * @return the inputDirectory
	 */
	public String getInputDirectory() {
		return inputDirectory;
	}

	/**
	 * @param inputDirectory the inputDirectory to set
	 */
	public void setInputDirectory(String inputDirectory) {
		this.inputDirectory = inputDirectory;
	}

	/**
	 * @return the pgpClientAlias
	 */
	public String getPgpClientAlias() {
		return pgpClientAlias;
	}

	/**
	 * @param pgpClientAlias the pgpClientAlias to set
	 */
	public void setPgpClientAlias(String pgpClientAlias) {
		this.pgpClientAlias = pgpClientAlias;
	}

	/**
	 * @param pgpServerAlias the pgpServerAlias to set
	 */
	public void setPgpServerAlias(String pgpServerAlias) {
		this.pgpServerAlias = pgpServerAlias;
	}

	/**
	 * @return the pgpServerAlias
	 */
	public String getPgpServerAlias() {
		return pgpServerAlias;
	}

	/**
	 * Read as given here. FileConfig ignores this value when PGP is enabled.
	 */
	public Boolean getZipEnabled() {
		return zipEnabled;
	}

	public void setZipEnabled(Boolean zipEnabled) {
		this.zipEnabled = zipEnabled;
	}

}
