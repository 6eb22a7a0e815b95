package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.cube.OlapCubeInfo;

import java.util.List;

/**
 * A schema as listed to the clients: its name and cubes.
 */
public class OlapSchemaInfo {

  private final String name;
  private final List<OlapCubeInfo> cubes;

  public OlapSchemaInfo(String name, List<OlapCubeInfo> cubes) {
    this.name = name;
    this.cubes = cubes;
  }

  public String getName() {
    return name;
  }

  public List<OlapCubeInfo> getCubes() {
    return cubes;
  }
}
