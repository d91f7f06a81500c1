package com.garmedor;

import com.deltopia.io.FileType;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the program's recent locations, newest first, each with the role its document played.
 */
public final class DocBoss {

	private record Recent(UriInfo uriInfo, Role role) {
	}

	private final List<Recent> recents = new ArrayList<Recent>();

	DocBoss() {
	}

	/**
	 * Records a location opened or saved in the given role. Recording it again moves it first.
	 */
	public synchronized void addRecentUriInfo(UriInfo uriInfo, Role role) {
		Recent recent = new Recent(uriInfo, role);
		recents.remove(recent);
		recents.add(0, recent);
	}

	public synchronized List<UriInfo> recentUriInfos(FileType fileType, Role role) {
		List<UriInfo> uriInfos = new ArrayList<UriInfo>();
		for (Recent recent : recents) {
			if (recent.role() == role && recent.uriInfo().fileType() == fileType) {
				uriInfos.add(recent.uriInfo());
			}
		}
		return uriInfos;
	}

}
