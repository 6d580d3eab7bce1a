package com.vallenia.util;

/**
 * Callback interface that receives a string response
 *
 */
interface ApiKeyRequest
{
    void handleString(String response);
}
