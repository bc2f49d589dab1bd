// Stand-in for the client platform's project: resources read from <folder>/<moduleId>/<typeId>/<path>.<ext>.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class Project {
    private final Path folder;
    private final List<ProjectResourceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Map<ProjectResourceId, ProjectResource> resources;

    public Project(Path folder) {
        this.folder = folder;
        resources = read();
    }

    public String getName() {
        return folder.getFileName().toString();
    }

    public Collection<ProjectResource> getResourcesOfType(ResourceType type) {
        return resources.values().stream().filter(r -> r.getResourceId().type().equals(type)).toList();
    }

    public Optional<ProjectResource> getResource(ProjectResourceId id) {
        return Optional.ofNullable(resources.get(id));
    }

    public void addProjectResourceListener(ProjectResourceListener listener) {
        listeners.add(listener);
    }

    public void removeProjectResourceListener(ProjectResourceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the folder again and tells each listener what was created, modified or deleted among the resource
     * types that its filter allows.
     */
    public void refresh() {
        Map<ProjectResourceId, ProjectResource> old = resources;
        Map<ProjectResourceId, ProjectResource> now = read();
        resources = now;
        for (ProjectResourceListener listener : listeners) {
            ResourceFilter filter = listener.getResourceFilter();
            List<CreateResourceOperation> created = changes(now, filter, (id, r) -> !old.containsKey(id), CreateResourceOperation::new);
            List<ModifyResourceOperation> modified = changes(now, filter,
                (id, r) -> old.containsKey(id) && !Arrays.equals(old.get(id).getData(), r.getData()), ModifyResourceOperation::new);
            List<DeleteResourceOperation> deleted = changes(old, filter, (id, r) -> !now.containsKey(id), DeleteResourceOperation::new);
            if (!created.isEmpty()) {
                listener.resourcesCreated(getName(), created);
            }
            if (!modified.isEmpty()) {
                listener.resourcesModified(getName(), modified);
            }
            if (!deleted.isEmpty()) {
                listener.resourcesDeleted(getName(), deleted);
            }
        }
    }

    private static <T> List<T> changes(Map<ProjectResourceId, ProjectResource> resources, ResourceFilter filter,
                                       BiPredicate<ProjectResourceId, ProjectResource> changed,
                                       Function<ProjectResource, T> operation) {
        return resources.entrySet().stream()
            .filter(e -> filter.allows(e.getKey().type()) && changed.test(e.getKey(), e.getValue()))
            .map(e -> operation.apply(e.getValue()))
            .toList();
    }

    private Map<ProjectResourceId, ProjectResource> read() {
        Map<ProjectResourceId, ProjectResource> read = new HashMap<>();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path relative = folder.relativize(file);
                if (relative.getNameCount() > 2) {
                    String path = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
                    ResourceType type = new ResourceType(relative.getName(0).toString(), relative.getName(1).toString());
                    ProjectResourceId id = new ProjectResourceId(getName(), type, StringUtils.substringBeforeLast(path, "."));
                    read.put(id, new ProjectResource(id, Files.readAllBytes(file)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return read;
    }
}
