package com.fendenex.environet.evo.system.jaxrs.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A user of the Niagara station, as the station reports it.
 */
@Data
@XmlRootElement
public class UserDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String fullName;
    private String email;
    private List<String> roles;
    private String permissions;
    private boolean tenant;
}
