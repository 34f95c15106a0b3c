// Stand-in for the Sonic Management Framework's Directory Service, a server that no registry serves.
package com.sonicsw.mf.common;

public interface IDirectoryAdminService {
}
