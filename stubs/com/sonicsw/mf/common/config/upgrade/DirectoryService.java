// Stand-in for the Sonic Management Framework's Directory Service, a server that no registry serves:
// it connects to nothing and hands out services that hold nothing.
package com.sonicsw.mf.common.config.upgrade;

import com.sonicsw.mf.common.IDirectoryAdminService;
import com.sonicsw.mf.common.IDirectoryFileSystemService;

public class DirectoryService {

    public DirectoryService(String dsXml) {
    }

    public DirectoryService(String url, String userName, String password, String domain, String mNode) {
    }

    public IDirectoryFileSystemService getFileSystemService() {
        return new IDirectoryFileSystemService() { };
    }

    public IDirectoryAdminService getAdminService() {
        return new IDirectoryAdminService() { };
    }
}
