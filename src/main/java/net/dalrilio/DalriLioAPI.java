package net.dalrilio;

/*
    The API that DalriLio hands to other plugins through DalriLio.getAPI().
 */

public class DalriLioAPI {
}
