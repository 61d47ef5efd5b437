/*
 * Holds a fixed list of service module pools, copying the array on the way in and on each read so
 * no caller can change which pools it holds.
 */
package app.connection;

import qhs.codec.ModulePoolProvider;
import qhs.interfaces.ServiceModulePool;

public class ServiceModulePoolList implements ModulePoolProvider{
	private final ServiceModulePool[] servicePools;

	public ServiceModulePoolList(ServiceModulePool[] servicePools){
		this.servicePools = servicePools.clone();
	}

	@Override
	public ServiceModulePool[] getModulePools(){
		return servicePools.clone();
	}
}
