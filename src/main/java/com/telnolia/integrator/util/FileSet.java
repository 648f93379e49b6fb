package com.telnolia.integrator.util;

import java.io.File;

/**
 * Groups a target, a backup and a temporary file. Only the temporary file can be replaced after
 * construction.
 */
class FileSet {

	private final transient File targetFile;
	private final transient File backupFile;
	private File tempFile;
	
	private final transient boolean useTempTarget;

	/**
	 * Starts false. Only complete() sets it, and nothing clears it.
	 */
	private transient boolean completed = false;
	
	public FileSet(File targetFile, File backupFile, File tempFile, 
			boolean useTempTarget) {
		super();
		this.targetFile = targetFile;
		this.backupFile = backupFile;
		this.tempFile = tempFile;
		this.useTempTarget = useTempTarget;
	}
	
	/**
	 * @return the targetFile
	 */
	public File getTargetFile() {
		return targetFile;
	}

	/**
	 * @return the backupFile
	 */
	public File getBackupFile() {
		return backupFile;
	}

	/**
	 * @return the tempFile
	 */
	public File getTempFile() {
		return tempFile;
	}

	/**
	 * @return the useTempTarget
	 */
	public boolean isUseTempTarget() {
		return useTempTarget;
	}

	/**
	 * @param tempFile the tempFile to set
	 */
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * Sets the FileSet state as completed.
	 */
	public void complete() {
		this.completed = true;
	}

	/**
	 * @return the completed
	 */
	public boolean isComplete() {
		return completed;
	}
}
