/*
 * Serves the files and folders under one root folder as resources of the protocol PROTOCOL, which
 * is also published as a component property. Activation fixes the root. Each location is resolved
 * against it and wrapped in a FileResource that reads the file system on every call, so results
 * follow changes on disk. I/O failures surface as UncheckedIOException because the resource
 * interfaces declare no checked exceptions.
 */
package ru.alrevia.esb.resources.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;

/**
 * Resources are the files and folders under one root folder (setting "root", by default
 * data/resources of Karaf).
 */
@Component(service = AlreviaResourceProvider.class, immediate = true,
		configurationPid = "ru.alrevia.esb.resources.file",
		property = { "protocol=" + FileResourceProvider.PROTOCOL })
public class FileResourceProvider implements AlreviaResourceProvider {

	public static final String PROTOCOL = "alrevia-file-internal";

	// Set only in activate; nothing can be resolved before activation.
	protected Path root;

	@Activate
	public void activate(Map<String, Object> properties) {
		// With no "root" setting and no karaf.data property, this is the relative path
		// "data/resources".
		root = Paths.get(String.valueOf(properties.getOrDefault("root", System.getProperty("karaf.data", "data") + "/resources")));
	}

	@Override
	public String getProtocol() {
		return PROTOCOL;
	}

	@Override
	public AlreviaResource getResource(String location) {
		// normalize folds "." and ".." segments, so "maps/./a" becomes root/maps/a; the file need
		// not exist.
		return new FileResource(root.resolve(location).normalize());
	}

	@Override
	public List<AlreviaResource> getResources(String location) {
		Path folder = root.resolve(location).normalize();
		// A missing path or a plain file gives an empty list, as the interface requires.
		if (!Files.isDirectory(folder)) return List.of();
		// The stream holds an open directory handle, which try-with-resources closes; sorting
		// gives a stable name order.
		try (Stream<Path> files = Files.list(folder)) {
			return files.sorted().map(FileResource::new).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static class FileResource implements AlreviaResource {

		protected final Path path;

		protected FileResource(Path path) {
			this.path = path;
		}

		@Override
		public String getName() {
			return path.getFileName().toString();
		}

		@Override
		public boolean exists() {
			return Files.exists(path);
		}

		@Override
		public boolean isFolder() {
			return Files.isDirectory(path);
		}

		@Override
		public String getTimestamp() {
			try {
				// Returns an empty string for a missing file, matching the interface; otherwise it
				// returns the modification time in ISO-8601 form.
				return exists() ? Files.getLastModifiedTime(path).toString() : "";
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String getAsString() {
			try {
				return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		@Deprecated
		public void save(InputStream content) {
			try {
				// Parent folders are created first because the copy fails when they are missing;
				// REPLACE_EXISTING overwrites old content.
				Files.createDirectories(path.getParent());
				Files.copy(content, path, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
