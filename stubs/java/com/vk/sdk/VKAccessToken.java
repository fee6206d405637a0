package com.vk.sdk;

/** Stand-in for the VK SDK's VKAccessToken. */
public class VKAccessToken {
    public String accessToken;
}
