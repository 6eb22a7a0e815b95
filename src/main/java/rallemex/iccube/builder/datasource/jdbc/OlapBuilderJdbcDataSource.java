package rallemex.iccube.builder.datasource.jdbc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * A JDBC data source read from XML: driver class, URL, user, password and connection parameters,
 * e.g. {@code <jdbcDS driverName="org.postgresql.Driver" url="jdbc:postgresql://host/db" user="u"
 * password="p"><param name="ssl" value="true"/></jdbcDS>}.
 */
@XmlRootElement(name = "jdbcDS")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderJdbcDataSource {

  @XmlAttribute
  @Nullable
  private String driverName;
  @XmlAttribute(required = true)
  private String url;
  @XmlAttribute
  @Nullable
  private String user;
  @XmlAttribute
  @Nullable
  private String password;
  @XmlElement(name = "param")
  private List<Param> params = new ArrayList<>();
  /**
   * Oracle: tables of the synonyms are listed too.
   */
  @XmlAttribute
  private boolean includeSynonyms;
  /**
   * Keeps the connection in autocommit (no rollback on close).
   */
  @XmlAttribute
  private boolean disableAutoCommitFalse;
  /**
   * Leaves the connection writable.
   */
  @XmlAttribute
  private boolean disableReadOnlyMode;

  @Nullable
  public String getDriverName() {
    return driverName;
  }

  public String getOrCreateURL() {
    return url;
  }

  /**
   * The connection parameters, with the user and password when set.
   */
  public Properties getOrCreateParams() {
    Properties properties = new Properties();
    for (Param param : params) {
      properties.setProperty(param.name, param.value);
    }
    if (user != null) {
      properties.setProperty("user", user);
    }
    if (password != null) {
      properties.setProperty("password", password);
    }
    return properties;
  }

  /**
   * The user the connection logs in as (the user, or else a "user" parameter).
   */
  @Nullable
  public String getUserEx() {
    return getOrCreateParams().getProperty("user");
  }

  public OlapBuilderJdbcTypedDataSource getOrCreateTypedDataSource() {
    return OlapBuilderJdbcTypedDataSource.fromUrl(url);
  }

  public boolean isMySql() {
    return getOrCreateTypedDataSource() == OlapBuilderJdbcTypedDataSource.MYSQL;
  }

  public boolean isTrino() {
    return getOrCreateTypedDataSource() == OlapBuilderJdbcTypedDataSource.TRINO;
  }

  public boolean isAccessJdk() {
    return getOrCreateTypedDataSource() == OlapBuilderJdbcTypedDataSource.ACCESS_JDK;
  }

  public boolean isIncludeSynonyms() {
    return includeSynonyms;
  }

  public boolean disableAutoCommitFalse() {
    return disableAutoCommitFalse;
  }

  public boolean disableReadOnlyMode() {
    return disableReadOnlyMode;
  }

  /**
   * The name quoted for SQL with the database's identifier quote (a quote in it doubled); a table
   * name is quoted part by part (schema.table gives "schema"."table").
   */
  public String getEntityNameForSqlStatement(DatabaseMetaData meta, String entityName, boolean isTable) throws SQLException {
    String quote = meta.getIdentifierQuoteString();
    if (quote == null || quote.isBlank()) {
      return entityName;
    }
    Stream<String> parts = isTable ? Stream.of(entityName.split("\\.")) : Stream.of(entityName);
    return parts.map(part -> quote + part.replace(quote, quote + quote) + quote).collect(Collectors.joining("."));
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Param {
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute(required = true)
    private String value;
  }
}
