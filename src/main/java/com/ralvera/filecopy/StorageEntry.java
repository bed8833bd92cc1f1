package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;

import java.util.List;

public class StorageEntry {

	public int			type;
	public String		id;
	public String		description;
	public String		path;
	public Drawable		icon;
	public boolean		locked;
	public List			items;
	public long			created;

	public long			displayName;
	public String 		label;

	public StorageEntry() {
		this.type			= -1;
		this.id 			= "";
		this.description	= "";
		this.path			= "";
		this.icon			= null;
		this.locked			= false;
		this.created 		= -1;
		this.displayName 	= -1;
		this.label			= "";
	}

}
