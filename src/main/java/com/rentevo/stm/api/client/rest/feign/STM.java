package com.rentevo.stm.api.client.rest.feign;

import com.rentevo.stm.api.types.Keypair;
import com.rentevo.stm.api.types.Response;
import com.rentevo.stm.api.types.Signature;
import com.rentevo.stm.api.types.SignatureRequest;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.List;
import java.util.Map;

/**
 * STM's API client.
 */
@Headers("Content-Type: application/json")
public interface STM {
    /**
     * get key pairs
     *
     * @return JSON data object list of keys
     */
    @RequestLine("GET /signingmanager/api/v1/keypairs?offset={offset}&limit={limit}")
    Response<Keypair> keypairs(@Param("offset") Integer offset,@Param("limit") Integer limit, @QueryMap Map<String, List<String>> queryParams);

    /**
     * creates Signatures.
     *
     * @return a Signature
     */
    @RequestLine("POST /signingmanager/api/v1/keypairs/{id}/sign")
    Signature sign(SignatureRequest request, @Param("id") String id);

}
