package com.vk.sdk.api;

/** Stand-in for the VK SDK's VKError. */
public class VKError {
}
