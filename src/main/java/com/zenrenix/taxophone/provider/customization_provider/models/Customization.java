/*
 * Wraps a Gson JsonObject of settings, together with a timestamp the caller supplies, and exposes
 * typed lookups by key. Each getter reads the member with get, converts it, and returns a fixed
 * default (false, 0, null or an empty list) instead of throwing when the key is missing, the value
 * is JSON null or the type is wrong. getWorkStatus builds on the integer getter to turn the
 * "work_status" member into a WorkStatus. mockParam writes into the same node the getters read, so
 * its changes show up in every later lookup and in getJsonDataNode, but it only acts when the
 * instrumentation test runner class can be loaded.
 */
package com.zenrenix.taxophone.provider.customization_provider.models;

import androidx.annotation.Keep;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Keep
public class Customization extends CacheableData {
  public static final String IMAGE_SRC = "src";

  public enum WorkStatus {
    Unknown(-1),
    Ok(0),
    TemorarilyUnavailable(1),
    ServiceClosed(2),
    ServiceClosedForNonpayment(3),
    ServiceAbandonedApplication(4),
    Count(5);

    /**
     * Each constant keeps the integer passed here, and fromCode matches against it.
     */
    private WorkStatus(int val) {
      code = val;
    }

    // Falls back to Ok when no status has the given code
    public static WorkStatus fromCode(int val) {
      for (WorkStatus item : values()) {
        if (item.code == val) {
          return item;
        }
      }
      // Example: 3 gives ServiceClosedForNonpayment, while 7 matches no constant and gives Ok.
      return Ok;
  }
    private final int code;
  }

  /**
   * Shared by every getter and mutated in place by mockParam.
   */
  private JsonObject jsonDataNode;
  private static final String WORK_STATUS = "work_status";
  private long timestamp;

  public Customization(long timestamp, JsonObject jsonDataNode) {
    this.timestamp = timestamp;
    this.jsonDataNode = jsonDataNode;
  }

  /**
   * A missing key makes get return null, and the resulting NullPointerException is caught, so
   * absent, JSON null and non-boolean values all give false.
   */
  public boolean getBooleanCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsBoolean();
    } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored) {
      return false;
    }
  }

  /**
   * A string such as "abc" fails with NumberFormatException and gives 0.0, the same as a missing
   * key.
   */
  public double getDoubleCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsDouble();
    } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ignored) {
      return 0.0;
    }
  }

  /**
   * Feeds getWorkStatus: a missing or unparsable value gives 0 here.
   */
  public int getIntegerCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsInt();
    } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ignored) {
      return 0;
    }
  }

  public JsonObject getJsonDataNode() {
    return jsonDataNode;
  }

  public long getLongCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsLong();
    } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ignored) {
      return 0L;
    }
  }

  /**
   * Elements are converted one by one, so a non-object element stops the loop and the caller gets
   * only the objects read before it.
   */
  public ArrayList<Object> getObjectArrayCustomization(String key) {
    ArrayList<Object> result = new ArrayList<>();

    try {
      JsonArray jsonArray = jsonDataNode.get(key).getAsJsonArray();
      for (Iterator<JsonElement> it = jsonArray.iterator(); it.hasNext(); ) {
        result.add(it.next().getAsJsonObject());
      }
    } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
    }

    return result;
  }

  /**
   * Returns null rather than an empty object, so callers must check for it.
   */
  public JsonObject getObjectCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsJsonObject();
    } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
      return null;
    }
  }

  /**
   * The list is filled as it goes, so for ["a", null, "b"] the JSON null throws at the second
   * element and the result is just ["a"].
   */
  public ArrayList<String> getStringArrayCustomization(String key) {
    ArrayList<String> result = new ArrayList<>();

    try {
      JsonArray jsonArray = jsonDataNode.get(key).getAsJsonArray();
      for (Iterator<JsonElement> it = jsonArray.iterator(); it.hasNext(); ) {
        result.add(it.next().getAsString());
      }
    } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored) {
    }

    return result;
  }

  public String getStringCustomization(String key) {
    try {
      return jsonDataNode.get(key).getAsString();
    } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored) {
      return null;
    }
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * The key missing or unreadable gives 0, which maps to Ok. So does any code that matches no
   * constant.
   */
  public WorkStatus getWorkStatus() {
    return WorkStatus.fromCode(getIntegerCustomization(WORK_STATUS));
  }

  // Mocking is only allowed when the instrumentation test runner is on the classpath
  private boolean canMockParam() {

    try {
      // Looked up on each mockParam call, so outside instrumented test runs every mock request is
      // ignored.
      Class.forName("androidx.test.runner.AndroidJUnitRunner");
    } catch (ClassNotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * Null values, null or empty keys and unsupported types leave the node unchanged. Example:
   * mockParam("work_status", 2) stores the number 2, after which getWorkStatus returns
   * ServiceClosed.
   */
  public void mockParam(String key, Object newValue) {
    if (canMockParam()
            && newValue != null
            && key != null
            && !key.isEmpty()) {

      if (newValue instanceof String) {
        jsonDataNode.remove(key);
        jsonDataNode.addProperty(key, String.valueOf(newValue));
      } else if (newValue instanceof Number) {
        jsonDataNode.remove(key);
        jsonDataNode.addProperty(key, (Number) newValue);
      } else if (newValue instanceof Boolean) {
        jsonDataNode.remove(key);
        jsonDataNode.addProperty(key, (Boolean) newValue);
      } else if (newValue instanceof List) {
        // For a list, the type of its first element decides how the whole list is written as a
        // JSON array.
        if (((List<?>) newValue).get(0) instanceof String) {
          jsonDataNode.remove(key);
          JsonArray jsonArray = new JsonArray();
          for (String el : (List<String>) newValue) {
            jsonArray.add(el);
          }
          jsonDataNode.add(key, jsonArray);
        } else if (((List<?>) newValue).get(0) instanceof Number) {
          jsonDataNode.remove(key);
          JsonArray jsonArray = new JsonArray();
          for (Number el : (List<Number>) newValue) {
            jsonArray.add(el);
          }
          jsonDataNode.add(key, jsonArray);
        } else if (((List<?>) newValue).get(0) instanceof Boolean) {
          jsonDataNode.remove(key);
          JsonArray jsonArray = new JsonArray();
          for (Boolean el : (List<Boolean>) newValue) {
            jsonArray.add(el);
          }
          jsonDataNode.add(key, jsonArray);
        }
      }
    }
  }
}
