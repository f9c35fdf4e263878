/*
 * DataMapper whose maps are JSON object resources inside one folder of a resource service; each
 * resource name is a map name. Each call first runs init once to fix the root URL. It then works
 * on two shared caches: mapTimestamps holds the known map names and mapDataCache holds their
 * key-to-value data. Reads and writes re-read the single map's resource before use, and writes
 * save the whole map back as JSON. resourceProvider, resourceService, path and id must be set
 * before the first call.
 */
package ru.alrevia.platform.modules.datamapper.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.modules.datamapper.AbstractDataMapper;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperException;
import ru.alrevia.platform.modules.datamapper.exceptions.KeyNotFoundException;
import ru.alrevia.platform.modules.datamapper.exceptions.MapNotFoundException;

public class ResourceBasedDataMapper extends AbstractDataMapper {
	
	private static final Logger LOG = LoggerFactory.getLogger(ResourceBasedDataMapper.class);
	
	protected String resourceProtocol;
	protected AlreviaResourceProvider resourceProvider;
	protected AlreviaResourceService resourceService;
	protected String path;
	protected String rootUrl;
	
	/**
	 * isInited is true once init has fixed the root URL; mapsLoaded is true after the folder has
	 * been listed at least once.
	 */
	protected boolean isInited = false;
	protected boolean mapsLoaded = false;
	
	AlreviaResource rootResource;
	
	/**
	 * Root folder timestamp from init; refreshMapList skips listing only while it still matches
	 * and the maps have already been loaded.
	 */
	protected String rootTimestamp = "";
	/**
	 * Known map names; the value "0" marks a map that was listed but never loaded through
	 * reloadMap.
	 */
	protected Map<String, String> mapTimestamps = Collections.synchronizedMap(new HashMap<>());
	
	/*
	 * Structure:
	 * the root folder <protocol>:<path>/<id> holds one resource per map,
	 * each a JSON object mapping keys to values:
	 * 
	 * {
	 * 	"key-1": "value-1",
	 * 	"key-2": "value-2"
	 * }
	 */
	
	
	protected Map<String, Map<String, Object>> mapDataCache = Collections.synchronizedMap(new HashMap<>());
	
	
	/**
	 * Runs once. Example: path ".data-mapper" and id "alrevia-default" give
	 * "<protocol>:.data-mapper/alrevia-default". If the root exists but is not a folder, isInited
	 * stays false and later calls try again.
	 */
	protected void init() {
		if(isInited) return;
		resourceProtocol = resourceProvider.getProtocol();
		
		// Collapses doubled slashes and ":/", so path ".data-mapper/" with id "d" gives
		// ".data-mapper/d" instead of ".data-mapper//d".
		String rootLocation = String.format("%s/%s", path, id).replace(":/", ":").replace("//", "/");
		rootUrl = String.format("%s:%s", resourceProtocol, rootLocation);
		
		rootResource = resourceService.getResource(rootUrl);
		// A root that does not exist yet is accepted; init succeeds, and maps appear once the
		// folder is created.
		if(!rootResource.isFolder() && rootResource.exists()) {
			LOG.error("Init failed for DataMapper [{}]: not a folder: [{}]", id, rootUrl);
			return;
		}
		
		
		if(rootResource.exists()) rootTimestamp = rootResource.getTimestamp();
		
		
		isInited = true;
	}
	
	
	/**
	 * Reloads each map whose resource timestamp differs from the recorded one, but only when the
	 * root timestamp no longer matches the one taken at init.
	 */
	protected void refresh() {
		if(!isInited) return;
		
		rootResource = resourceService.getResource(rootUrl);
		if(!rootResource.exists()) return;
		if(rootResource.getTimestamp().equals(rootTimestamp)) return;
		
		List<AlreviaResource> mapResources = resourceService.getResources(rootUrl);
		for(AlreviaResource mapResource: mapResources) {
			String ts = mapResource.getTimestamp();
			String mapName = mapResource.getName();
			if(mapTimestamps.containsKey(mapName) && ts.equals(mapTimestamps.get(mapName))) continue;
			
			reloadMap(mapResource);
		}
		
	}
	
	protected void reloadMap(AlreviaResource mapResource) {
		mapTimestamps.put(mapResource.getName(), mapResource.getTimestamp());
		String data = mapResource.getAsString();
		JsonObject jsonObject = JSONUtils.getJsonRootObject(data);
		
		Map<String, Object> mapData = JSONUtils.element2map(jsonObject);
		mapDataCache.put(mapResource.getName(), mapData);
	}
	
	protected void refreshRootResource() {
		rootResource = resourceService.getResource(rootUrl);
	}
	
	protected void refreshMapList() {
		if(!isInited) return;
		
		refreshRootResource();
		
		if(!rootResource.exists()) return;
		// New names get timestamp "0" and an empty cache entry. Names already known are left
		// alone, and names whose resources are gone stay listed.
		if(rootResource.getTimestamp().equals(rootTimestamp) && mapsLoaded) return;
		
		List<AlreviaResource> mapResources = getMapResources();
		for(AlreviaResource mapResource: mapResources) {
			String mapName = mapResource.getName();
			if(mapTimestamps.containsKey(mapName)) continue;
			
			mapTimestamps.put(mapResource.getName(), "0");
			mapDataCache.put(mapResource.getName(), new HashMap<>());
		}
		mapsLoaded = true;
	}
	
	protected List<AlreviaResource> getMapResources(){
		return resourceService.getResources(rootUrl);
	}
	
	protected AlreviaResource getMapResource(String mapName){
		// A map's resource is the root URL plus "/" plus the map name.
		return resourceService.getResource(rootUrl + "/" + mapName);
	}
	
	
	/**
	 * Replaces the cached data with the resource's current content on every call. A missing
	 * resource, a null JSON root or a result that is not a Map leaves the previous cache
	 * unchanged.
	 */
	protected void refreshMap(String mapName) {
		if(!isInited) return;
		
		AlreviaResource mapResource = getMapResource(mapName);
		if(!mapResource.exists()) return;
		
		JsonObject jsonObject = JSONUtils.getJsonRootObject(mapResource.getAsString());
		if(jsonObject == null) return;
		
		Object obj = JSONUtils.element2object(jsonObject);
		if(!(obj instanceof Map)) return;
		
		mapDataCache.put(mapName, (Map<String, Object>) obj);
	}
	
	@SuppressWarnings("deprecation")
	protected void createMap(String mapName) {
		AlreviaResource mapResource = getMapResource(mapName);
		// A new map is saved as an empty JSON object, and its timestamp is read after the save.
		mapResource.save(new ByteArrayInputStream("{}".getBytes()));
		mapTimestamps.put(mapName, mapResource.getTimestamp());
		mapDataCache.put(mapName, new HashMap<>());
	}
	
	@SuppressWarnings("deprecation")
	protected void saveMap(String mapName) {
		// A map with no cache entry is written as an empty object instead of from the cache.
		if(!mapDataCache.containsKey(mapName)) {
			createMap(mapName);
			return;
		}
		
		JsonElement jsonElement = JSONUtils.GSON.toJsonTree(mapDataCache.get(mapName));
		// Only an object tree is written; any other result leaves the resource unchanged.
		if(jsonElement.isJsonObject()) {
			AlreviaResource mapResource = getMapResource(mapName);
			mapResource.save(new ByteArrayInputStream(jsonElement.getAsJsonObject().toString().getBytes()));
		}
	}
	
	/*
	 * DataMapper implementation
	 */

	@Override
	public List<String> getMaps() {
		init();
		refreshMapList();
		// Includes maps that were listed but never loaded.
		return new ArrayList<>(mapTimestamps.keySet());
	}

	@Override
	public Object getMapValue(String mapName, Object sourceValue, boolean isTrimForString) throws DataMapperException {
		if(sourceValue == null) return null;
		
		init();
		
		// The folder is listed again only for an unknown name, so a map added to the folder later
		// becomes visible on its first use.
		if(!mapTimestamps.containsKey(mapName)) refreshMapList();
		if(!mapTimestamps.containsKey(mapName)) throw new MapNotFoundException(id, mapName);
		
		// Re-reads the resource on every lookup, so edits to the file apply on the next call.
		refreshMap(mapName);
		
		// Keys are compared as strings: Integer 5 looks up "5", and with trimming on " a " looks
		// up "a". Values that are not strings are never trimmed.
		if((sourceValue instanceof String) && isTrimForString) sourceValue = sourceValue.toString().trim();
		
		// A key that is present with a null value returns null rather than throwing.
		if(!mapDataCache.get(mapName).containsKey(sourceValue.toString())) {
			throw new KeyNotFoundException(id, mapName, sourceValue.toString());
		}
		
		
		return mapDataCache.get(mapName).get(sourceValue.toString());
	}

	@Override
	public void putMapValue(String mapName, Object sourceValue, Object mappedValue) throws DataMapperException {
		if(sourceValue == null) return;
		
		init();
		
		if(!mapTimestamps.containsKey(mapName)) refreshMapList();
		
		if(!mapTimestamps.containsKey(mapName)) {
			// An unknown map is first created as an empty resource, so the entry below has a cache
			// map to go into.
			createMap(mapName);
		} else {
			refreshMap(mapName);
		}
		
		mapDataCache.get(mapName).put(sourceValue.toString(), mappedValue);
		// Saves the whole map, overwriting the resource with the cache contents.
		saveMap(mapName);
		
	}

	@Override
	public void removeMapValue(String mapName, Object sourceValue) throws DataMapperException {
		if(sourceValue == null) return;
		
		init();
		if(!mapTimestamps.containsKey(mapName)) refreshMapList();
		// Removing from an unknown map does nothing and does not create the map.
		if(!mapTimestamps.containsKey(mapName)) return;
		
		refreshMap(mapName);
		
		mapDataCache.get(mapName).remove(sourceValue.toString());
		
		saveMap(mapName);
	}

	public AlreviaResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	public void setResourceProvider(AlreviaResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	public AlreviaResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(AlreviaResourceService resourceService) {
		this.resourceService = resourceService;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
}
