/* Stand-in of the transaction gateway's class (no registry serves the gateway); a call completes at once. */
package com.ibm.ctg.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of containers sent with a program call. */
public class Channel {
  private final String name;
  private final Map<String, Container> containers = new LinkedHashMap<String, Container>();

  public Channel(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Container getContainer(String containerName) throws ContainerNotFoundException {
    Container container = containers.get(containerName);
    if (container == null) {
      throw new ContainerNotFoundException(containerName);
    }
    return container;
  }

  public Container createContainer(String containerName, byte[] data) {
    Container container = new Container(containerName, data);
    // A name already in use replaces the old container in this stub, whereas the gateway's class
    // throws ContainerExistsException.
    containers.put(containerName, container);
    return container;
  }

  public Container createContainer(String containerName, String text) {
    return createContainer(containerName, text.getBytes());
  }

  public void deleteContainer(String containerName) throws ContainerNotFoundException {
    if (containers.remove(containerName) == null) {
      throw new ContainerNotFoundException(containerName);
    }
  }

  public Collection getContainers() {
    return new ArrayList<Container>(containers.values());
  }
}
