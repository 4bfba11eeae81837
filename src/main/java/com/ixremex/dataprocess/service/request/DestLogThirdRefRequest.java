/*
 * Request body pairing a refName with a logName; Bean Validation rejects either one when it is
 * blank.
 */
package com.ixremex.dataprocess.service.request;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class DestLogThirdRefRequest {

    @NotBlank
    private String refName;

    @NotBlank
    private String logName;
}
