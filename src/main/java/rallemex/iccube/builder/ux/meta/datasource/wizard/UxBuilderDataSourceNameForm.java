package rallemex.iccube.builder.ux.meta.datasource.wizard;

import org.jetbrains.annotations.Nullable;

/**
 * The first step's model: the new data source's name and description, as the user fills them.
 */
public class UxBuilderDataSourceNameForm {

  private String name;
  @Nullable
  private String description;

  public String getName() {
    return name;
  }

  @Nullable
  public String getDescription() {
    return description;
  }
}
