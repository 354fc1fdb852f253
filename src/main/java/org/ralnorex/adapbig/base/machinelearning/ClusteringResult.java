/*
 * Holds a clustering result: labels, distances and children are read from a JSON object, while
 * nodes, coordinates and order are filled in afterwards through setters.
 */
package org.ralnorex.adapbig.base.machinelearning;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusteringResult implements Serializable {
    private Integer[] labels;
    private BigDecimal[] distances;
    private Integer[][] children;
    int[][] nodes;
    float[][] coordinates;
    List<Integer> order;

    public ClusteringResult() {
    }

    /**
     * Expects the keys labels, distances and children; a missing key makes getJSONArray throw
     * JSONException.
     */
    public ClusteringResult(JSONObject data) {
        labels = getArrayFromJson(data.getJSONArray("labels"), Integer.class);
        distances = getArrayFromJson(data.getJSONArray("distances"), BigDecimal.class);
        children = get2dArrayFromJson(data.getJSONArray("children"), Integer.class);
    }

    public Integer[] getLabels() {
        return labels;
    }

    public BigDecimal[] getDistances() {
        return distances;
    }

    public Integer[][] getChildren() {
        return children;
    }

    public int[][] getNodes() {
        return nodes;
    }

    public void setNodes(int[][] nodes) {
        this.nodes = nodes;
    }

    public float[][] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(float[][] coordinates) {
        this.coordinates = coordinates;
    }

    public List<Integer> getOrder() {
        return order;
    }

    public void setOrder(List<Integer> order) {
        this.order = order;
    }

    /**
     * Creates an array whose runtime component type is cls and copies each JSON element into it as
     * returned; an element of another type raises ArrayStoreException.
     */
    private <T> T[] getArrayFromJson(JSONArray json, Class cls) {
        T[] arr = (T[]) Array.newInstance(cls, json.length());
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (T) json.get(i);
        }
        return arr;
    }

    private <T> T[][] get2dArrayFromJson(JSONArray json, Class cls) {
        // Preallocates rows of length 2, but each row is then replaced by an array of the inner
        // JSON array's own length; children [[0,1],[2,3]] becomes {{0,1},{2,3}}.
        T[][] arr = (T[][]) Array.newInstance(cls, json.length(), 2);
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (T[]) getArrayFromJson(json.getJSONArray(i), cls);
        }
        return arr;
    }
}
