/*
 * Holds one folder listing entry: its name, whether it is a folder, and the cluster that get_dir
 * takes to list it.
 */
package com.belvalia.adragent;

/**
 * One entry of a folder on the device, as undeleteJni.get_dir returns it.
 */
public class dir_file
{
	public String name = "";
	public int cluster = 0;
	public boolean isFolder = false;

	public dir_file(String name, int cluster, boolean isFolder)
	{
		this.name = name;
		this.cluster = cluster;
		this.isFolder = isFolder;
	}
}
