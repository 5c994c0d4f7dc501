// Stand-in for the vivo ad SDK; the ad service is not here.
package com.vivo.mobilead.model;

public class VLocation {
}
