package com.vellevo.ggmobile.api;

import androidx.collection.ArrayMap;

import com.vellevo.ggmobile.utils.When;

/**
 * Simple abstract class for requests
 * You can build the requests using FluentAPI
 * The execution is synchronous
 * If an error occurs you have to manage it
 */
public abstract class SimpleRequest<Result> {
  private String url;

  private final ArrayMap<String, String> parameters = new ArrayMap<String, String>();
  private final ArrayMap<String, String> headers = new ArrayMap<String, String>();
  private final Class<? extends Result> clss;

  /** Build the request */
  public SimpleRequest(Class<? extends Result> cls) {
    this.clss = cls;
  }

  /** Execute the request */
  public final Result execute() throws Exception {
    // Both null and empty URLs are refused before any subclass code runs.
    if (When.isNull(url) || When.isEmpty(url))
      throw new IllegalArgumentException("The url must be set before executing!");

    return executeRequest();
  }

  /** Return the url set by the user **/
  protected String getUrl() {
    return url;
  }

  /** Return the Class of the expected result */
  protected Class<? extends Result> getResultClass() {
    return clss;
  }

  /** Set the URL for the HTTP request */
  public SimpleRequest<Result> setUrl(String url) {
    this.url = url;
    return this;
  }

  /** Add a parameter for the GET request */
  public SimpleRequest<Result> addGETParam(String name, String value) {
    // Putting the same name again replaces the earlier value, for parameters and headers alike.
    parameters.put(name, value);
    return this;
  }

  public SimpleRequest<Result> addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /** Return the map of parameters for the GET */
  protected ArrayMap<String, String> getGETParams() {
    // Returns the live map, not a copy, so callers can change the stored parameters.
    return parameters;
  }

  /** Return the map of headers */
  protected ArrayMap<String, String> getHeaders() {
    return headers;
  }

  /**
   * <p>The call itself, every concrete class must implement this</p>
   * @return An Object of the wished class, retrieved from the url
   * @throws Exception if the call fails
   */
  protected abstract Result executeRequest() throws Exception;
}
