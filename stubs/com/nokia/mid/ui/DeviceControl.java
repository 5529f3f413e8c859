/*
 * Stand-in per l'API Nokia UI del telefono (retroilluminazione), che nessun
 * registro distribuisce: stampa la luce e il livello ricevuti.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Accende la luce indicata al livello dato.
     * @param num numero della luce (0 = retroilluminazione dello schermo)
     * @param level livello da 0 a 100
     */
    public static void setLights(int num, int level) {
        // Only prints the call, unlike the Nokia UI API, which sets the light.
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
