/*
 * Callback interface that receives one action string to carry out.
 */
package handlers;

public interface ActionHandler {
    void onAction(String action);
}
