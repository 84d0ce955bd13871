package org.symetor.radioapp.database;

/**
 * One row of the versions table: the VersionType ordinal and its stored value.
 */
public class Version {

	private int id;
	private String value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
