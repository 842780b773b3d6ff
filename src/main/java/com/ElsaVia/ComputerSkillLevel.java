/*
 * Skill levels that ComputerPlayer maps to random play, fixed-depth search or timed deepening.
 */
package com.ElsaVia;

public enum ComputerSkillLevel  {
    Easy,
    Medium,
    Hard,
    Pro

}
