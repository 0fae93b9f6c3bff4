/*
 * Runs the shared HostTest checks against VelocityHost with its expected facts and servers.
 */
package gg.belbetec.minecraft.velocity;

import gg.belbetec.minecraft.HostTest;

class VelocityTest extends HostTest {
  VelocityTest() throws Exception {
    super("VelocityHost", "Velocity 3.3.0 | A Velocity proxy for servr | 500 | none", "lobby", "survival");
  }
}
