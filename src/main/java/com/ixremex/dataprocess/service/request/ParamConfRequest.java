/*
 * Mutable request with a boxed id that may be null, a parameter key and its value; it has no
 * validation.
 */
package com.ixremex.dataprocess.service.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class ParamConfRequest {

    private Long id;

    private String paramKey;

    private String paramValue;
}
